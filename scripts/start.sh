#!/usr/bin/env bash
# Starts the stand-in server (stubs/StubServer.java) on loopback, then the app under Robolectric from
# its launcher intent, pointed at that server, and prints what the first screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8787}
url="http://127.0.0.1:$port/"
java stubs/StubServer.java "$port" stubs &
stub=$!
trap 'kill $stub' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtalnobex.api.url="$url" -Dtalnobex.supabase.url="$url"
echo "== first screen =="
cat target/first-screen.txt
