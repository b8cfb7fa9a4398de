#!/usr/bin/env bash
# Builds the app and runs its tests (or what the arguments select, e.g. -Dtest=StartApp) inside the
# private LAN of stubs/lan/run-in-lan.sh. Maven first fetches what it needs outside the LAN, where
# the registry can be reached; inside it runs offline.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:resolve-plugins dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
exec stubs/lan/run-in-lan.sh mvn -o -B test "$@"
