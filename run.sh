#!/usr/bin/env bash
# Runs one operation through the platform stand-in (see README.md):
#   ./run.sh --data seed.sql --entity hsas_approvebill --op submit --ids 1001,1002 [--set f=v]... [--var n=v]... [--user 7] [--query "select ..."]...
# BUILD_DIR (default target) is the Maven build directory; the build is brought up to date first.
set -e
cd "$(dirname "$0")"
BUILD_DIR=$(realpath -m "${BUILD_DIR:-target}")
CP_FILE="$BUILD_DIR/runtime-classpath.txt"
if [ ! -f "$CP_FILE" ] || [ -n "$(find pom.xml src/main stubs -newer "$CP_FILE" -print -quit)" ]; then
    mvn -B -q -o -DbuildDir="$BUILD_DIR" -DskipTests compile dependency:build-classpath \
        -Dmdep.outputFile="$CP_FILE" -Dmdep.includeScope=runtime >&2 \
    || mvn -B -q -DbuildDir="$BUILD_DIR" -DskipTests compile dependency:build-classpath \
        -Dmdep.outputFile="$CP_FILE" -Dmdep.includeScope=runtime >&2
fi
exec java -cp "$BUILD_DIR/classes:$(cat "$CP_FILE")" host.RunOperation "$@"
