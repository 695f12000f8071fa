#!/bin/bash
# Starts JavaSoc in MicroEmulator with every stand-in of stubs/ on this machine (needs root for ports 80/443):
#   RenderServer (rendering server, server.example:1080 socket + :80 http), SiteApiStub (site API, https :443),
#   AdServerStub (ad server, ads.example:8081). The app reaches them through target/hosts and target/stub-truststore.p12.
# Swing emulator window when DISPLAY is set (e.g. under Xvfb), else headless. Settings survive a restart
# (--rms file under target/me-home). Exit in the app ends the emulator, the stand-ins and this script.
# Usage: stubs/run.sh [more emulator arguments]     NO_BUILD=1 skips the Maven build; BUILD_DIR=/abs/dir builds elsewhere.
set -e
cd "$(dirname "$0")/.."
STANDINS="RenderServer SiteApiStub AdServerStub"
T=${BUILD_DIR:-target}
[ -n "$NO_BUILD" ] || mvn -q -DskipTests -Dbuild.dir="$(realpath -m "$T")" test-compile
bash stubs/env.sh $T
CP="$T/classes:$T/test-classes:$(cat $T/test-cp.txt)"
JOPT="-Djdk.net.hosts.file=$T/hosts -Djavax.net.ssl.trustStore=$T/stub-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
[ -f stubs/render-key.txt ] && JOPT="$JOPT -Dkey=$(head -1 stubs/render-key.txt)"
PIDS=""
trap 'kill $PIDS 2>/dev/null; exit' EXIT INT TERM
for S in $STANDINS; do
	if [ -f "$T/test-classes/$S.class" ]; then
		java $JOPT -Dstub.keystore=$T/stub-keystore.p12 -cp "$CP" $S > "$T/$S.log" 2>&1 &
		PIDS="$PIDS $!"
		echo "started $S (pid $!, log $T/$S.log)"
	fi
done
sleep 2
if [ -n "$DISPLAY" ]; then
	MAIN=org.microemu.app.Main
else
	MAIN=org.microemu.app.Headless
	JOPT="$JOPT -Djava.awt.headless=true"
fi
java $JOPT -Duser.home="$(realpath -m "$T")/me-home" -cp "$CP" $MAIN --rms file --quit --appclassloader system \
	-d device240x320/device.xml JavaSoc --propertiesjad src/test/resources/JavaSoc.jad "$@" &
PIDS="$PIDS $!"
echo "started emulator $MAIN (pid $!)"
wait $!
