#!/usr/bin/env bash
# Prints an RS256 access token from the sign-in stand-in (stubs/start.sh must be running).
# Usage: stubs/token.sh USERNAME [ROLES comma-separated] [RESOURCE, default campaign]
set -euo pipefail
if [ $# -lt 1 ]; then
  echo "usage: $0 USERNAME [ROLES] [RESOURCE]" >&2
  exit 2
fi
answer="$(curl -sS --fail "http://localhost:${STUB_SIGNIN_PORT:-8090}/token" \
  --data-urlencode "username=$1" --data-urlencode "roles=${2:-}" --data-urlencode "resource=${3:-campaign}")"
printf '%s\n' "$answer" | sed -n 's/.*"access_token":"\([^"]*\)".*/\1/p'
