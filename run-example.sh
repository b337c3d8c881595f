#!/usr/bin/env bash
# Starts the ad-server stand-in on a folder and runs the example app against it.
# Usage: bash run-example.sh [FOLDER] [PORT] [APP_ID] [NATIVE_COUNT] [PLACEMENT...]
#   PLACEMENT is name:FULLSCREEN or name:NATIVE; the defaults fit stubs/sample.
set -euo pipefail
cd "$(dirname "$0")"
FOLDER=${1:-stubs/sample}; PORT=${2:-8765}; APP_ID=${3:-42}; COUNT=${4:-2}
shift $(( $# < 4 ? $# : 4 ))
PLACEMENTS=${*:-fullscreen_ad:FULLSCREEN embed_ad:FULLSCREEN apppage_ad:FULLSCREEN native_ad:NATIVE}
java stubs/adserver/AdServer.java "$PORT" "$FOLDER" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.1; done
mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dexample.args="http://127.0.0.1:$PORT $APP_ID $COUNT $PLACEMENTS"
