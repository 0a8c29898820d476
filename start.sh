#!/usr/bin/env bash
# Start command: builds, starts the stand-in stagenet server (stubs/) on 127.0.0.1:18081, points the
# app at it (pv.endpoint) and launches PVApplication + MainActivity under Robolectric; the screen is
# saved as target/start.png and its texts are printed.
#   bash start.sh          a fresh install: the first-run integrity gate
#   bash start.sh vault    with stored keys: the app starts on the lock screen, behind the gate
set -euo pipefail
cd "$(dirname "$0")"
port=${PV_PORT:-18081}
mvn -q -DskipTests test-compile
mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" top.mirovo.stubs.StagenetStandIn "$port" 5000 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
case "${1:-}" in
  vault) t=AppStartTest#storedKeysStartOnLockBehindTheGate ;;
  *) t=AppStartTest#firstRunShowsTheIntegrityGate ;;
esac
mvn -q surefire:test -Dtest="$t" -Dpv.endpoint="http://127.0.0.1:$port" | sed -n '/SCREEN TEXTS/,$p'
echo "screenshot: target/start.png"
