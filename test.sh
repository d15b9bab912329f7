#!/usr/bin/env bash
# Builds both modules and runs every test against a private MariaDB server started for this run.
set -euo pipefail
cd "$(dirname "$0")"

port=${SEQ_DB_PORT:-33306}
dir=$(mktemp -d)
socket="$dir/mariadb.sock"
pid=

stop() {
    if [ -n "$pid" ]; then
        kill "$pid" 2>/dev/null || true
        wait "$pid" 2>/dev/null || true
    fi
    rm -rf "$dir"
}
trap stop EXIT

mariadb-install-db --user=root --datadir="$dir/data" --auth-root-authentication-method=socket >"$dir/install.log" 2>&1 \
    || { cat "$dir/install.log"; exit 1; }
mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$socket" \
    --bind-address=127.0.0.1 --port="$port" --pid-file="$dir/mariadb.pid" >"$dir/server.log" 2>&1 &
pid=$!

for _ in $(seq 60); do
    mariadb-admin --no-defaults --socket="$socket" -uroot ping >/dev/null 2>&1 && break
    kill -0 "$pid" 2>/dev/null || { cat "$dir/server.log"; exit 1; }
    sleep 0.5
done

mariadb --no-defaults --socket="$socket" -uroot <<SQL
CREATE DATABASE seq;
CREATE USER 'seq'@'127.0.0.1' IDENTIFIED BY 'seq';
GRANT ALL ON seq.* TO 'seq'@'127.0.0.1';
SQL
mariadb --no-defaults --socket="$socket" -uroot seq <core/src/main/resources/seq_sequence.sql

SEQ_JDBC_URL="jdbc:mariadb://127.0.0.1:$port/seq" mvn -B test
