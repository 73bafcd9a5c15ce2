#!/usr/bin/env bash
# Runs the test suite against the local stand-in server (stubs/server/): starts a fresh server,
# runs `mvn -B test "$@"`, stops the server (also on failure or interrupt), exits with mvn's status.
set -u
cd "$(dirname "$0")"
stubs/server/stop.sh >/dev/null       # a fresh server (empty data) for every run
stubs/server/start.sh || exit 1
trap 'stubs/server/stop.sh' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
mvn -B test "$@"
exit $?
