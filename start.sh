#!/usr/bin/env bash
# Starts the office stand-in on this machine, then the app under Robolectric, set up against it.
# Usage: bash start.sh [port]
set -e
cd "$(dirname "$0")"
port=${1:-8765}
python3 stubs/office.py "$port" & office=$!
trap 'kill $office' EXIT
mvn -B -q test -Dtest=Launch -Durl="http://localhost:$port" -Dtoken=van12.k7q2m9x4 2>&1 | grep -v "ResourceType W"
