#!/usr/bin/env bash
# Builds with Maven. Maven cannot read an AAR, so the AARs are first copied by their own goal
# and their classes.jar taken out (target/aars/*.jar, the system-scoped and test classpath jars).
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars
if [ ! -f "$aars/.done" ]; then
  mvn -q -B dependency:copy@aars
  for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$aars/$name" && mkdir -p "$aars/$name"
    (cd "$aars/$name" && jar xf "../$name.aar" classes.jar)
    mv "$aars/$name/classes.jar" "$aars/$name.jar" && rm -rf "$aars/$name"
  done
  touch "$aars/.done"
fi
exec mvn -B "${@:-test}"
