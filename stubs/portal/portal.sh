#!/usr/bin/env bash
# Starts and stops the school portal stand-in (Portal.java), which answers for the portal that
# can't be had here. It writes into run/: the hosts file that points the app's host names at this
# machine, the stand-in's self-signed certificate and the trust store the tests use (the pom's
# surefire argLine names both), its pid and its log.
#   portal.sh start | stop | run COMMAND...   (run: start, run the command, stop, and exit with its status)
set -u
here=$(cd "$(dirname "$0")" && pwd)
run=$here/run
pass=portal

start() {
    stop
    mkdir -p "$run"
    rm -f "$run/portal.p12" "$run/trust.p12" "$run/portal.cer"
    : > "$run/hosts"
    for code in GRACE SNGI; do
        for domain in campus-portal.example campusportal.example portal.example; do
            echo "127.0.0.1 $code.$domain" >> "$run/hosts"
        done
    done
    keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=portal.example" \
        -ext "SAN=dns:*.campus-portal.example,dns:*.campusportal.example,dns:*.portal.example" \
        -storetype PKCS12 -keystore "$run/portal.p12" -storepass $pass -keypass $pass 2>/dev/null || return 1
    keytool -exportcert -alias portal -keystore "$run/portal.p12" -storepass $pass -file "$run/portal.cer" 2>/dev/null || return 1
    keytool -importcert -noprompt -alias portal -file "$run/portal.cer" -storetype PKCS12 \
        -keystore "$run/trust.p12" -storepass $pass 2>/dev/null || return 1
    java "$here/Portal.java" "$here/seed.txt" "$run/portal.p12" $pass > "$run/portal.log" 2>&1 &
    echo $! > "$run/pid"
    for _ in $(seq 1 60); do
        if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
            return 0
        fi
        kill -0 "$(cat "$run/pid")" 2>/dev/null || break
        sleep 0.5
    done
    echo "portal stand-in did not start:" >&2
    cat "$run/portal.log" >&2
    return 1
}

stop() {
    if [ -f "$run/pid" ]; then
        kill "$(cat "$run/pid")" 2>/dev/null
        rm -f "$run/pid"
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        start || exit 1
        "$@"
        status=$?
        stop
        exit $status
        ;;
    *) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
