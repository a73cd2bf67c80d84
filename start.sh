#!/usr/bin/env bash
# The start: serves DIR with the ERP stub (stubs/ErpServer.java) on a loopback port, points BASE_LINK at it and
# launches the app from its launcher activity in Robolectric (Launcher.kt), which taps each of the given links.
# Usage: bash start.sh DIR [URL,URL...]    (the port is $PORT, 8765 unless set)
set -e
dir=$(cd "$1" && pwd)
cd "$(dirname "$0")"
port=${PORT:-8765}
java stubs/ErpServer.java "$port" "$dir" &
trap "kill $!" EXIT
mvn -B -q test -Dtest=Launcher -Derp.base="http://127.0.0.1:$port/erp/" -Dlinks="$2"
