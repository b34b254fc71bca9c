#!/usr/bin/env bash
# Stops the stand-ins started by stubs/start.sh (the pid in stubs/target/standins.pid).
set -uo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
pidfile="$here/target/standins.pid"
if [ ! -f "$pidfile" ]; then
  echo "stand-ins: no pid file; nothing to stop"
  exit 0
fi
pid="$(cat "$pidfile")"
if kill "$pid" 2>/dev/null; then
  for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null
  echo "stand-ins: stopped (pid $pid)"
else
  echo "stand-ins: pid $pid was not running"
fi
rm -f "$pidfile"
