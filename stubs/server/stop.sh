#!/usr/bin/env bash
# Stops the stand-in backend started by start.sh (pid in target/server.pid).
cd "$(dirname "$0")"
[ -f target/server.pid ] || exit 0
PID="$(cat target/server.pid)"
kill "$PID" 2>/dev/null || true
for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
kill -9 "$PID" 2>/dev/null || true
rm -f target/server.pid
