#!/bin/sh
# Starts the MIDlet the way a phone does: MicroEmulator with the MIDlet's JAD and the stand-ins of
# stubs/ (phone settings, address book, SMS network), and the upload/update server stand-in.
# Settings (environment): PORT (server port, 8642), PHONE (phone folder, target/phone),
# SERVER (server folder, target/server), MSISDN (the phone's own number), PERMISSIONS=ask (leave
# the permissions out), SMS=off (no network), JAD_EXTRA (lines added to the JAD).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8642}
PHONE=${PHONE:-target/phone}
SERVER=${SERVER:-target/server}
MSISDN=${MSISDN:-447700900123}
[ -f target/pixota.jar ] && [ -f target/pixota-stubs.jar ] || mvn -q -DskipTests package
if [ -z "$DISPLAY" ]; then
  command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb >/dev/null; }
  Xvfb :42 -screen 0 1024x768x24 >/dev/null 2>&1 &
  export DISPLAY=:42
  sleep 1
fi
CP=$(ls target/lib/*.jar | tr '\n' ':')target/pixota-stubs.jar:target/pixota.jar
mkdir -p "$PHONE"
sed "s#localhost:8642#localhost:$PORT#" src/main/jad/pixota.jad > "$PHONE/pixota.jad"
[ -z "$JAD_EXTRA" ] || printf '%s\n' "$JAD_EXTRA" >> "$PHONE/pixota.jad"
java -cp "$CP" -Dpixota.port="$PORT" -Dpixota.server="$SERVER" host.Server &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null' EXIT INT TERM
java -cp "$CP" -Duser.home="$PHONE" -Dpixota.phone="$PHONE" -Dpixota.msisdn="$MSISDN" -Dpixota.permissions="$PERMISSIONS" \
  -Dpixota.sms="$SMS" org.microemu.app.Main --impl host.Phone --impl host.Sms \
  com.bratatra.pixota.ui.PixotaMIDlet --propertiesjad "$PHONE/pixota.jad"
