#!/usr/bin/env bash
# Builds the game and starts it in the MicroEmulator window (240x320); without a display it starts Xvfb on :99.
# Records and settings stay in target/emu-home (delete it for a fresh start).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target/emu
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=:99
    pgrep -f "Xvfb :99" >/dev/null || { Xvfb :99 -screen 0 800x600x24 -nolisten tcp & sleep 1; }
fi
exec java -Duser.home="$PWD/target/emu-home" -cp target/emu/microemulator-2.0.4.jar:target/classes \
    org.microemu.app.Main --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 "$@" unnamed.MainMidlet
