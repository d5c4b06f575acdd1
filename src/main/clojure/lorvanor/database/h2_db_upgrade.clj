;; Upgrades an H2 database file from the 1.x storage format to 2.x, working inside a fresh
;; temporary directory. The bundled 1.4.193 and 2.2.224 jars and a copy of the database file are
;; placed there. The old engine then exports a zipped SQL script, and the new engine runs that
;; script into a new file of the same name. After that, the live file is renamed with a
;; .before-upgrade suffix and replaced by the upgraded copy. Every step reads one shared context
;; map built in execute, and the steps run in a fixed order.
(ns ^{:doc "utility namespace to upgrade h2 database from version 1 to 2"} lorvanor.database.h2-db-upgrade
  (:require [babashka.fs :as fs]
            [clojure.java.io :as io]
            [clojure.java.shell :as shell]
            [taoensso.timbre :as log]))

;; Runs the copy or move f and then logs both paths, so msg must hold two %s placeholders. The
;; result is the log call's value, which is why callers return true themselves.
(defn- with-log [f src dest msg]
  (f src dest)
  (log/infof msg src dest))

(defn- h2-tool-params
  [{:keys [tmp-path db-file cp-jar  h2-class
           db-username db-password]}]
  ;; Export and import share this argument vector, so both work on tmp-path/db-file and on the same
  ;; tmp-path/backup.zip script.
  (-> ["java" "-cp" (format "%s/%s" tmp-path cp-jar) h2-class
       "-url" (format "jdbc:h2:%s/%s" tmp-path db-file)
       "-user" db-username]
      ;; into with nil adds nothing, so a nil or empty password leaves out the -password flag.
      (into (when (not-empty db-password)
              ["-password" db-password]))
      ;; -options comes last: the tools read every argument after it as an option.
      (into ["-script" (format "%s/backup.zip" tmp-path)
             "-options" "compression" "zip"])))

(defn- copy-resource
  "this helper manage the copy when you use REPL and resources are available on filesystem and as a stream and uberjar (standalone or docker)
  when resources are available only as a stream"
  [res dest]
  (with-open [is (io/input-stream (io/resource res))]
    (fs/copy is dest)))

(defn- copy-jars-and-db-task
  "copy jdbc drivers and db file to tmp-path"
  [{:keys [tmp-path db-file db-suffix db-physical-path]}]
  (with-log
    copy-resource
    "db-upgrade/h2-1.4.193.jar"
    (format "%s/h2-1.4.193.jar" tmp-path)
    "Copy: %s to: %s - done")

  (with-log
    copy-resource
    "db-upgrade/h2-2.2.224.jar"
    (format "%s/h2-2.2.224.jar" tmp-path)
    "Copy: %s to: %s - done")

  ;; db-physical-path has no extension: /data/app with suffix mv.db reads /data/app.mv.db and
  ;; writes tmp-path/app.mv.db.
  (with-log
    fs/copy
    (format "%s.%s" db-physical-path db-suffix)
    (format "%s/%s.%s" tmp-path db-file db-suffix)
    "Copy: %s to: %s - done")
  true)

(defn- export-db-data-task
  "execute in sh the db export using h2 tools on tmp-path"
  [context]
  (let [{:keys [exit out err]} (apply shell/sh
                                      (-> context
                                          (assoc :cp-jar "h2-1.4.193.jar"
                                                 :h2-class "org.h2.tools.Script")
                                          (h2-tool-params)))]
    (log/infof "Exporting database exit code: %s, out: %s, err: %s" exit out err)
    ;; Only exit code 0 counts as success; any other code makes this step return false and halts
    ;; the chain.
    (= 0 exit)))

(defn- rename-old-db-task
  "rename the old db in the tmp-path"
  [{:keys [tmp-path db-file db-suffix]}]
  ;; Moves the 1.x file aside so that no file exists at the database URL when the import runs
  ;; against it.
  (with-log
    fs/move
    (format "%s/%s.%s" tmp-path db-file db-suffix)
    (format "%s/%s.%s_old" tmp-path db-file db-suffix)
    "Move: %s to: %s - done")
  true)

(defn- import-db-data-task
  "execute in sh the db import to new db using h2 tools"
  [context]
  (let [{:keys [exit out err]} (apply shell/sh
                                      (conj (-> context
                                                (assoc :cp-jar "h2-2.2.224.jar"
                                                       :h2-class "org.h2.tools.RunScript")
                                                (h2-tool-params))
                                            "FROM_1X"))]
    (log/infof "Importing database exit code: %s, out: %s, err: %s" exit out err)
    (= 0 exit)))

(defn- backup-old-db-task
  "rename current db to .before-upgrade"
  [{:keys [db-physical-path db-suffix]}]
  ;; Runs only after a successful import, so the original file is kept under a .before-upgrade name
  ;; before it is replaced.
  (with-log
    fs/move
    (format "%s.%s" db-physical-path db-suffix)
    (format "%s.%s.before-upgrade" db-physical-path db-suffix)
    "Move: %s to: %s - done")
  true)

(defn- copy-upgraded-db-task
  "copy the new db to current location"
  [{:keys [tmp-path db-file db-suffix db-physical-path]}]
  (with-log
    fs/copy
    (format "%s/%s.%s" tmp-path db-file db-suffix)
    (format "%s.%s" db-physical-path db-suffix)
    "Copy: %s to: %s - done")
  true)

(defn- cleanup-task [{:keys [tmp-path]}]
  (log/infof "Deleting temporary upgrade dir: %s " tmp-path)
  ;; Also removes the export script and the renamed old file, since both live in tmp-path.
  (fs/delete-tree tmp-path)
  true)

(defn execute [db-physical-path db-username db-password]
  ;; db-file is the last segment of db-physical-path and is used as the file name inside tmp-path.
  (let [context (merge (zipmap [:db-physical-path :db-username :db-password]
                               [db-physical-path db-username db-password])
                       {:tmp-path (fs/create-temp-dir {:prefix "csdbupgrade"})
                        :db-suffix "mv.db"
                        :db-file (.getName (io/file db-physical-path))})
        tasks [copy-jars-and-db-task
               export-db-data-task
               rename-old-db-task
               import-db-data-task
               backup-old-db-task
               copy-upgraded-db-task
               cleanup-task]]
    (log/info "Database upgrade: start")
    ;; the password is left out of the logged context
    (log/infof "Working context: %s" (dissoc context :db-password))
    ;; some stops at the first task that returns a falsy value; later tasks, including cleanup, are
    ;; skipped, so the temp directory is left behind. When every task succeeds, result is nil.
    ;; Exceptions are not caught here.
    (let [result (some #(not (% context)) tasks)]
      (log/infof "Database upgrade: %s" (if-not result
                                          "done"
                                          "failure, please open a support ticket and append the log file!")))))
