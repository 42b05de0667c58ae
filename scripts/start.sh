#!/usr/bin/env bash
# README's start command: starts the stand-ins (stubs/StandIns.java, answering as
# stubs/standins.properties or the file given says), then the app under Robolectric
# (src/start/java/.../StartApp.kt), printing what it does for start.seconds (20) seconds.
# Arguments after the file go to Maven, e.g. -Dstart.webview=100.0.4896.127 -Dstart.seconds=30.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/StandIns.java "${1:-stubs/standins.properties}" 443 &
standins=$!
trap 'kill $standins 2>/dev/null' EXIT
shift || true
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.logging=stdout "$@" |
  grep --line-buffered -E '^\[|^[DIWE]/(Lines|beaver2|AppWebViewClient|SessionSync|ExtraTrust|PaymentWebView):'
