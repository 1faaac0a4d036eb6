#!/usr/bin/env bash
# Starts the phone, MicroEmulator, on the BePatient MIDlet suite, with the stand-ins from stubs/:
# the telemetry server (uploads recorded in telemetry.log), TheDevice (0A02080F2E1B, readings from
# stubs/readings.txt) and the SMS service (messages recorded in sms.log). They stop with the phone.
# Usage: ./start.sh [MIDlet class]   with none, MicroEmulator's launcher lists BePatient and Jones;
# its Start always opens the suite's first MIDlet, so ./start.sh JonesMIDlet starts Jones.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/test-classes:$(cat target/classpath.txt)"
java -cp "$cp" TelemetryServer 8086 telemetry.log &
stubs=$!
trap 'kill $stubs' EXIT
java -cp "$cp" TheDevice 0A02080F2E1B stubs/readings.txt > target/thedevice.log 2>&1 &
stubs="$stubs $!"
until grep -q "TheDevice ready" target/thedevice.log; do
    kill -0 $! 2> /dev/null || { cat target/thedevice.log; exit 1; }
    sleep 0.2
done
[ -n "$DISPLAY" ] || display=(xvfb-run -a -s "-screen 0 800x600x24")
"${display[@]}" java -cp "$cp" -Dbluecove.stack=emulator -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8086 -Dsms.log=sms.log \
    org.microemu.app.Main --impl SmsService ${1:+--appclasspath} target/bepatient.jar $1
