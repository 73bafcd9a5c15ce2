#!/usr/bin/env bash
# Stops the stand-in server started by start.sh (pid in target/statsserver.pid).
set -u
cd "$(dirname "$0")/../.."          # project root
PIDFILE=target/statsserver.pid

is_ours() { [ -r "/proc/$1/cmdline" ] && tr '\0' ' ' < "/proc/$1/cmdline" | grep -q 'StatsServer.java'; }

[ -f "$PIDFILE" ] || { echo "StatsServer not running (no $PIDFILE)"; exit 0; }
PID=$(cat "$PIDFILE")
if ! is_ours "$PID"; then
    echo "StatsServer not running (stale pid $PID)"
    rm -f "$PIDFILE"
    exit 0
fi
kill "$PID"
for _ in $(seq 1 50); do
    is_ours "$PID" || break
    sleep 0.2
done
if is_ours "$PID"; then
    kill -9 "$PID" 2>/dev/null || true
fi
rm -f "$PIDFILE"
echo "StatsServer stopped (pid $PID)"
