#!/bin/sh
# The start: runs the app in Robolectric as a phone (com.obnenor.dialock.host.Phone); type `help`.
# Build first (mvn -q test-compile); start the server stand-in (./server.sh) before.
# App settings: JAVA_OPTS="-Ddialock.rest_port=8080 ..."; logcat: JAVA_OPTS=-Drobolectric.logging=stderr
d=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$d/target/classpath.txt" ]; then
  echo "phone.sh: target/classpath.txt missing; build first (mvn -q test-compile)" >&2
  exit 1
fi
exec java $JAVA_OPTS -Drobolectric.usePreinstrumentedJars=false \
  -cp "$d/target/test-classes:$d/target/classes:$(cat "$d/target/classpath.txt")" \
  com.obnenor.dialock.host.Phone "$@"
