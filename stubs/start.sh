#!/usr/bin/env bash
# The start command: builds the app and runs the real Main2Activity under Robolectric with the
# stand-in devices (stubs/obverix/stubs/AppHost.java), reading a user's actions from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeTypes=jar </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" obverix.stubs.AppHost
