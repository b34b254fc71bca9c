#!/usr/bin/env bash
# Starts the service on http://localhost:8080 against PostgreSQL, Redis and the stand-ins (started when needed).
set -euo pipefail
cd "$(dirname "$0")/.."
bin/services.sh
mvn -B spring-boot:run "$@"
