#!/usr/bin/env bash
# Stand-in for the app's server: builds it when needed and runs it in the foreground on the
# loopback address. Usage: stubs/server/run.sh [PORT]   (default 8787)
set -euo pipefail
cd "$(dirname "$0")"
JAR=target/stub-server.jar
if [ ! -f "$JAR" ] || [ -n "$(find src pom.xml -newer "$JAR" -print -quit)" ]; then
    out=$(mvn -q -B package 2>&1) || { echo "$out"; exit 1; }
fi
exec java -Dstub.data="$PWD/data" -jar "$JAR" "${1:-8787}"
