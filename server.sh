#!/bin/sh
# Starts the server stand-in (stubserver.Server) from the built classes; build first (mvn -q test).
# Ports: ./server.sh [rest_port=N] [tcp_port=N] [stun_port=N]   (defaults 8080 8081 3478, 0 = any free)
d=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$d/target/classpath.txt" ]; then
  echo "server.sh: target/classpath.txt missing; build first (mvn -q test)" >&2
  exit 1
fi
exec java $JAVA_OPTS -cp "$d/target/classes:$(cat "$d/target/classpath.txt")" stubserver.Server "$@"
