#!/usr/bin/env bash
# Starts the app: builds it, starts the stand-in servers and launches LaunchActivity under
# Robolectric as a TV (or with --phone as a phone). Reads remote-control commands from standard
# input, one per line ("help" lists them); prints what is on screen after each.
set -euo pipefail
cd "$(dirname "$0")"
phone=false
[ "${1:-}" = "--phone" ] && phone=true
mvn -q -B test-compile </dev/null >&2
[ target/classpath.txt -nt pom.xml ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Dhost.phone=$phone -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.seldalin.tv.AppHost
