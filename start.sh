#!/usr/bin/env bash
# Starts KB12 on its stand-ins: builds, serves PROFILE with the VPN server stand-in in the background,
# runs the console (the Qt UI stand-in) on this terminal, and stops the server when the console ends.
# Usage: ./start.sh PROFILE.tar.gz
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
profile=${1:?usage: ./start.sh PROFILE.tar.gz}

mvn -B -q -f "$root/pom.xml" test-compile dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt"
cp="$root/target/classes:$root/target/test-classes:$(cat "$root/target/classpath.txt")"

java -cp "$cp" com.kb12.stubs.Kb12VpnServerKt "$profile" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
java --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED \
    -Drobolectric.usePreinstrumentedJars=false -cp "$cp" com.kb12.stubs.Kb12Console
