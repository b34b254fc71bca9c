#!/usr/bin/env bash
# Builds the service and runs its tests against PostgreSQL, Redis and the stand-ins (started when needed).
set -euo pipefail
cd "$(dirname "$0")/.."
bin/services.sh
mvn -B test "$@"
