#!/usr/bin/env bash
# Starts the program in MicroEmulator's window, with the stand-ins from stubs/ running on this
# machine: the licence server (always refuses) and the game server (answers from stubs/world.txt).
# Prefix with `xvfb-run -a` where there is no display.
set -euo pipefail
cd "$(dirname "$0")"
LICENCE_PORT=${LICENCE_PORT:-18080}
GAME_PORT=${GAME_PORT:-19129}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java stubs/LicenseServer.java "$LICENCE_PORT" > target/licence-server.log 2>&1 &
LICENCE_PID=$!
java -cp target/classes stubs/GameServer.java "$GAME_PORT" stubs/world.txt > target/game-server.log 2>&1 &
GAME_PID=$!
trap 'kill $LICENCE_PID $GAME_PID 2>/dev/null || true' EXIT
java -Dlicence.url="http://127.0.0.1:$LICENCE_PORT/" -cp "target/classes:$(cat target/cp.txt)" \
  org.microemu.app.Main game.core.GameMidlet "$@"
