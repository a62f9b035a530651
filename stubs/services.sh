#!/usr/bin/env bash
# Installs what is missing (Debian's rabbitmq-server, PostgreSQL 15), starts RabbitMQ and PostgreSQL on this
# machine, creates the database "files" with the schema of the stand-in DAOs, and the upload root of .env.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v rabbitmq-server >/dev/null || ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server postgresql-15 >/dev/null
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
  sleep 5
fi
rabbitmqctl -q await_startup --timeout 120
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname = 'files'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE ROLE files LOGIN PASSWORD 'files'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname = 'files'\"" | grep -q 1 ||
  su postgres -c "psql -qc 'CREATE DATABASE files OWNER files'"
PGPASSWORD=files psql -q -h localhost -U files files -f stubs/schema.sql
set -a; . ./.env; set +a
mkdir -p "$UPLOAD_DIRECTORY"
