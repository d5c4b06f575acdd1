;; Stand-in for babashka.fs, which no registry here serves: only the members that
;; lorvanor.database.h2-db-upgrade calls, doing the work through java.nio.file.Files.
(ns babashka.fs
  (:require [clojure.java.io :as io])
  (:import [java.io InputStream]
           [java.nio.file CopyOption Files Path]
           [java.nio.file.attribute FileAttribute]))

(defn- path ^Path [p] (.toPath (io/file (str p))))

(defn copy [src dest]
  (if (instance? InputStream src)
    (Files/copy ^InputStream src (path dest) ^"[Ljava.nio.file.CopyOption;" (make-array CopyOption 0))
    (Files/copy (path src) (path dest) ^"[Ljava.nio.file.CopyOption;" (make-array CopyOption 0))))

(defn move [src dest]
  (Files/move (path src) (path dest) (make-array CopyOption 0)))

(defn create-temp-dir [{:keys [prefix]}]
  (Files/createTempDirectory ^String prefix (make-array FileAttribute 0)))

(defn delete-tree [root]
  ;; file-seq lists a directory before its content, so the reverse deletes the content first
  (doseq [f (reverse (file-seq (io/file (str root))))]
    (io/delete-file f)))
