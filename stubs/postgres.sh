#!/usr/bin/env bash
# Stand-in for the platform's and dify's database servers: one PostgreSQL on localhost:5432, user
# postgres with password postgres, and the databases ibps and dify made anew from ibps.sql and dify.sql.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update && apt-get install -y postgresql
fi
if ! pg_isready -q -h localhost -p 5432; then
    version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
    pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
    pg_ctlcluster "$version" main start
fi
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
as_postgres psql -qc "alter user postgres password 'postgres'"
export PGPASSWORD=postgres PGOPTIONS="-c client_min_messages=warning"
for db in ibps dify; do
    psql -h localhost -U postgres -qv ON_ERROR_STOP=1 -c "drop database if exists $db with (force)" -c "create database $db"
    psql -h localhost -U postgres -qv ON_ERROR_STOP=1 -d $db -f $db.sql
done
