#!/usr/bin/env bash
# The start: installs what is missing, builds, starts the stubs/ server with its seed data on
# 127.0.0.1 and launches MainActivity under Robolectric against it (src/test/java/.../Launcher.kt),
# which prints the visible texts of the window. The server is stopped on exit.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
port=${GENTOP_PORT:-8765}
python3 stubs/server.py "$port" > target-stub.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null; rm -f target-stub.log' EXIT
for _ in $(seq 50); do grep -qs listening target-stub.log && break; sleep 0.2; done
mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dgentop.api.url="http://127.0.0.1:$port/" -Dgentop.youtube.url="http://127.0.0.1:$port/" \
    -Dgentop.foto.url="http://127.0.0.1:$port/"
