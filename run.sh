#!/usr/bin/env bash
# Starts the app as a phone's launcher would, with Robolectric as its host:
#   ./run.sh [-e KEY VALUE]... [--ez KEY true]   (string and boolean extras, as `adb shell am start` gives them)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
exec java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.callera.tefillin.Start "$@"
