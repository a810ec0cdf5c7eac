#!/usr/bin/env bash
# Starts the stand-in backend (stubs/server) in the background: builds it, starts it, waits until
# it answers and writes its pid to target/server.pid (log: target/server.log).
# Port and host: SERVER_PORT (8089), SERVER_HOST (127.0.0.1); data file: SERVER_DATA (data.json).
set -e
cd "$(dirname "$0")"
PORT="${SERVER_PORT:-8089}"; HOST="${SERVER_HOST:-127.0.0.1}"; DATA="${SERVER_DATA:-$PWD/data.json}"
if [ -f target/server.pid ] && kill -0 "$(cat target/server.pid)" 2>/dev/null; then
  echo "stand-in server already running (pid $(cat target/server.pid))"; exit 0
fi
mvn -B -q -f pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
nohup java -Djava.awt.headless=true -Dport="$PORT" -Dhost="$HOST" -Ddata="$DATA" \
  -cp "target/classes:$(cat target/classpath.txt)" Server > target/server.log 2>&1 &
echo $! > target/server.pid
for i in $(seq 1 100); do
  if (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; then
    echo "stand-in server at http://$HOST:$PORT (websocket ws://$HOST:$PORT/ws?t=<session>), pid $(cat target/server.pid)"; exit 0
  fi
  kill -0 "$(cat target/server.pid)" 2>/dev/null || { cat target/server.log; rm -f target/server.pid; exit 1; }
  sleep 0.2
done
echo "stand-in server did not answer on $HOST:$PORT"; exit 1
