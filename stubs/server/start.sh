#!/usr/bin/env bash
# Starts the local stand-in server (StatsServer.java) in the background on 127.0.0.1:80/443.
# Makes the PKCS12 key store target/statsserver.p12 (also the test JVM's trust store) if missing,
# writes the pid to target/statsserver.pid, logs to target/statsserver.log, and waits for "ready".
# Environment: STATS_START_TIMEOUT (seconds, default 60).
set -eu
cd "$(dirname "$0")/../.."          # project root
mkdir -p target
KS=target/statsserver.p12
PIDFILE=target/statsserver.pid
LOG=target/statsserver.log
TIMEOUT=${STATS_START_TIMEOUT:-60}

is_ours() { [ -r "/proc/$1/cmdline" ] && tr '\0' ' ' < "/proc/$1/cmdline" | grep -q 'StatsServer.java'; }

if [ -f "$PIDFILE" ] && is_ours "$(cat "$PIDFILE")"; then
    echo "StatsServer already running (pid $(cat "$PIDFILE"))"
    exit 0
fi

if [ ! -f "$KS" ]; then
    keytool -genkeypair -alias stats -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=stats.example \
        -ext SAN=dns:stats.example,dns:iqtest-stats.example,dns:memstat.example \
        -keystore "$KS" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1 \
        || { echo "keytool failed to make $KS" >&2; rm -f "$KS"; exit 1; }
fi

: > "$LOG"
nohup java stubs/server/StatsServer.java "$KS" stubs/server/countries.txt >>"$LOG" 2>&1 </dev/null &
PID=$!
echo "$PID" > "$PIDFILE"

deadline=$(( $(date +%s) + TIMEOUT ))
until grep -qx 'ready' "$LOG"; do
    if ! kill -0 "$PID" 2>/dev/null; then
        echo "StatsServer exited before it was ready:" >&2
        cat "$LOG" >&2
        rm -f "$PIDFILE"
        exit 1
    fi
    if [ "$(date +%s)" -ge "$deadline" ]; then
        echo "StatsServer not ready after ${TIMEOUT}s; stopping it. Log:" >&2
        cat "$LOG" >&2
        kill "$PID" 2>/dev/null || true
        rm -f "$PIDFILE"
        exit 1
    fi
    sleep 0.2
done
echo "StatsServer ready (pid $PID, log $LOG)"
