#!/usr/bin/env bash
# Starts the app under Robolectric against the backend stand-in and saves a screenshot of the screen.
# Usage: build/start.sh [ActivityClass] [--es|--ei|--el|--ez|--ed key value]...
set -euo pipefail
cd "$(dirname "$0")/.."
act="${1:-}"; [ $# -gt 0 ] && shift
mvn -q -B test -Dtest=HavokStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="$act" -Dstart.extras="$*" | grep 'Screenshot: '
