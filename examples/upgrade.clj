;; Upgrades <path>.mv.db from the H2 1.x format to 2.x in place; arguments: path (without
;; .mv.db), user and password.
(require '[lorvanor.database.h2-db-upgrade :as upgrade])

(let [[path user password] *command-line-args*]
  (upgrade/execute path user password))
;; the shell calls leave agent threads running
(shutdown-agents)
