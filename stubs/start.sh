#!/usr/bin/env bash
# Starts the stand-ins for the outside hosts (sign-in 8090, Meta 8091, OpenAI 8092, file manager 8093,
# MongoDB 27017) in the background, unless the Meta port already answers. Builds stubs/ first when the
# jar is missing or older than its sources. Pid: stubs/target/standins.pid, log: stubs/target/standins.log.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
jar="$here/target/standins.jar"
pidfile="$here/target/standins.pid"
log="$here/target/standins.log"
ports=("${STUB_SIGNIN_PORT:-8090}" "${STUB_META_PORT:-8091}" "${STUB_OPENAI_PORT:-8092}" "${STUB_FILES_PORT:-8093}" "${STUB_MONGO_PORT:-27017}")

open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if open "${ports[1]}"; then
  echo "stand-ins: port ${ports[1]} already answers; not starting another"
  exit 0
fi

if [ ! -f "$jar" ] || [ -n "$(find "$here/src" "$here/pom.xml" -newer "$jar" -print -quit)" ]; then
  echo "stand-ins: building $jar"
  mvn -q -B -Dstyle.color=never -f "$here/pom.xml" package
fi

mkdir -p "$here/target"
nohup java -jar "$jar" >"$log" 2>&1 &
echo $! >"$pidfile"

for _ in $(seq 1 120); do
  all=1
  for p in "${ports[@]}"; do open "$p" || all=0; done
  if [ "$all" = 1 ]; then
    echo "stand-ins: up (pid $(cat "$pidfile")), ports ${ports[*]}"
    exit 0
  fi
  if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
    echo "stand-ins: the process ended; see $log" >&2
    tail -n 20 "$log" >&2
    exit 1
  fi
  sleep 0.5
done
echo "stand-ins: ports did not answer within 60 s; see $log" >&2
exit 1
