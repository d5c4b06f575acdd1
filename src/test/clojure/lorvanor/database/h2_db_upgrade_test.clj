;; Tests upgrade/execute against real database files. Each test builds a 1.4.193 database in a
;; fresh temp directory, runs execute and checks the printed log and the files left behind. Each H2
;; jar is loaded from the db-upgrade/ resources through its own class loader, so both versions run
;; in one JVM. The success test reopens the file with 2.2.224 and reads the rows back; the failure
;; test checks that the file is unchanged.
(ns lorvanor.database.h2-db-upgrade-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is testing]]
            [lorvanor.database.h2-db-upgrade :as upgrade])
  (:import [java.net URLClassLoader URL]
           [java.nio.file Files]
           [java.nio.file.attribute FileAttribute]
           [java.util Properties]))

(defn- connect
  "opens path with the org.h2.Driver of the bundled jar, so each H2 version keeps its own classes"
  [jar path user password]
  (let [loader (URLClassLoader. (into-array URL [(io/resource (str "db-upgrade/" jar))])
                                ;; With the platform loader as parent, the application classpath is
                                ;; not searched, so org.h2 classes come only from the given jar.
                                (ClassLoader/getPlatformClassLoader))
        driver (.newInstance (.getConstructor (Class/forName "org.h2.Driver" true loader) (make-array Class 0))
                             (object-array 0))]
    (.connect ^java.sql.Driver driver (str "jdbc:h2:" path)
              (doto (Properties.) (.put "user" user) (.put "password" password)))))

(defn- make-1x-db
  "a 1.4.193 database at path with table t holding rows 1 and 2"
  [path password]
  (with-open [c (connect "h2-1.4.193.jar" path "sa" password)]
    (.execute (.createStatement c) "CREATE TABLE t(id INT PRIMARY KEY, name VARCHAR(20))")
    (doseq [[id name] [[1 "one"] [2 "two"]]]
      (.executeUpdate (doto (.prepareStatement c "INSERT INTO t VALUES (?, ?)")
                        (.setInt 1 id)
                        (.setString 2 name))))))

(defn- file-bytes [name]
  (vec (Files/readAllBytes (.toPath (io/file name)))))

(defn- new-db-path []
  ;; Each call makes a new directory, so "app" never meets files from an earlier test.
  (str (Files/createTempDirectory "h2-db-upgrade-test" (make-array FileAttribute 0)) "/app"))

(deftest execute-upgrades-the-file-in-place
  (doseq [password ["" "secret"]]
    (testing (str "password '" password "'")
      (let [path (new-db-path)
            _ (make-1x-db path password)
            old-bytes (file-bytes (str path ".mv.db"))
            log (with-out-str (upgrade/execute path "sa" password))]
        (is (re-find #"Database upgrade: done" log))
        ;; The backup must hold exactly the pre-upgrade bytes, so the old file was set aside before
        ;; being rewritten.
        (is (= old-bytes (file-bytes (str path ".mv.db.before-upgrade"))))
        (with-open [c (connect "h2-2.2.224.jar" path "sa" password)]
          (let [rs (.executeQuery (.createStatement c) "SELECT id, name FROM t ORDER BY id")]
            (is (= [[1 "one"] [2 "two"]]
                   ;; Collects each row as [id name] until .next returns false; an empty table
                   ;; gives [].
                   (loop [rows []]
                     (if (.next rs) (recur (conj rows [(.getInt rs 1) (.getString rs 2)])) rows))))))))))

(deftest wrong-credentials-stop-the-upgrade
  (let [path (new-db-path)
        _ (make-1x-db path "")
        old-bytes (file-bytes (str path ".mv.db"))
        log (with-out-str (upgrade/execute path "sa" "wrong"))]
    (is (re-find #"Database upgrade: failure" log))
    ;; A failed login must leave the original bytes untouched and no backup behind.
    (is (= old-bytes (file-bytes (str path ".mv.db"))))
    (is (not (.exists (io/file (str path ".mv.db.before-upgrade")))))))
