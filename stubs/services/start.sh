#!/usr/bin/env bash
# Starts the outside-servers stand-in (stubs/services/Services.java: country lookup, update list,
# log upload) on loopback. It prints "port N", then every request and answer. Options and
# commands: see Services.java. The app reaches it through its setting "services_url"
# (http://127.0.0.1:N).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
gson=$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
[ -f "$gson" ] || mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.10.1 >/dev/null
out=$root/build/app/target/services
if [ ! -d "$out" ] || [ -n "$(find "$here" -name '*.java' -newer "$out")" ]; then
    mkdir -p "$out"
    javac -nowarn -d "$out" -cp "$gson" "$here"/*.java
    touch "$out"
fi
exec java -cp "$out:$gson" Services "$@"
