#!/usr/bin/env bash
# Builds the service and runs its tests against PostgreSQL, Redis and the stand-ins (started when needed).
# The tests get a new database (campaign_test) and Redis database 1, emptied at each run.
set -euo pipefail
cd "$(dirname "$0")/.."
bin/services.sh
su postgres -c "psql -qc 'DROP DATABASE IF EXISTS campaign_test' -c 'CREATE DATABASE campaign_test OWNER campaign'"
redis-cli -n 1 flushdb >/dev/null
DB_URL=r2dbc:postgresql://localhost:5432/campaign_test REDIS_DATABASE=1 mvn -B test "$@"
