#!/usr/bin/env bash
# Starts what the service needs on this machine, each only when it is not running yet:
# PostgreSQL (Debian's cluster 15/main, database and user "campaign"), Redis, and the stand-ins in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! pg_isready -q -h localhost -p 5432; then
  pg_ctlcluster 15 main start
  for _ in $(seq 1 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done
fi
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='campaign'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE ROLE campaign LOGIN PASSWORD 'campaign'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='campaign'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE DATABASE campaign OWNER campaign\""

if ! redis-cli -p 6379 ping >/dev/null 2>&1; then
  redis-server --port 6379 --daemonize yes --save "" --appendonly no
  for _ in $(seq 1 30); do redis-cli -p 6379 ping >/dev/null 2>&1 && break; sleep 1; done
fi

stubs/start.sh
