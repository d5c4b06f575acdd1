;; Stand-in for taoensso.timbre, which no registry here serves: only info and infof, printing
;; the log line to standard output.
(ns taoensso.timbre)

(defn info [& args]
  (println (apply str "INFO " (interpose " " args))))

(defn infof [fmt & args]
  (info (apply format fmt args)))
