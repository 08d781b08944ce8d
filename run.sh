#!/usr/bin/env bash
# Starts the program in MicroEmulator's window, with the licence stand-in (stubs/LicenseServer.java)
# running on this machine. Prefix with `xvfb-run -a` where there is no display.
set -euo pipefail
cd "$(dirname "$0")"
LICENCE_PORT=${LICENCE_PORT:-18080}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java stubs/LicenseServer.java "$LICENCE_PORT" > target/licence-server.log 2>&1 &
LICENCE_PID=$!
trap 'kill $LICENCE_PID 2>/dev/null || true' EXIT
java -Dlicence.url="http://127.0.0.1:$LICENCE_PORT/" -cp "target/classes:$(cat target/cp.txt)" \
  org.microemu.app.Main game.core.GameMidlet "$@"
