#!/bin/bash
# Run-time environment that points the app at this machine (used by `mvn test` and stubs/run.sh):
#   DIR/hosts               JVM hosts file (-Djdk.net.hosts.file): server.example, ads.example and the site-API host -> 127.0.0.1
#   DIR/stub-keystore.p12   key of the site-API stand-in (https), password changeit
#   DIR/stub-truststore.p12 trust store of the app JVM (-Djavax.net.ssl.trustStore), password changeit
#   DIR/stub.properties     system properties of the app JVM: key = modulus of the rendering stand-in (stubs/render-key.txt line 1)
# The site-API host is read out of ApiRequest.java here; it is written into no file of the repository.
set -e
cd "$(dirname "$0")/.."
DIR=${1:-target}
mkdir -p "$DIR"
API=$(grep -o 'https://api\.[a-z.]*' src/main/java/ApiRequest.java | head -1 | cut -c9-)
[ -n "$API" ] || { echo "env.sh: no api host in ApiRequest.java" >&2; exit 1; }
[ -f stubs/render-key.txt ] && echo "key=$(head -1 stubs/render-key.txt)" > "$DIR/stub.properties" || : > "$DIR/stub.properties"
printf '127.0.0.1 localhost\n127.0.0.1 server.example\n127.0.0.1 ads.example\n127.0.0.1 %s\n' "$API" > "$DIR/hosts"
if [ ! -f "$DIR/stub-truststore.p12" ] || ! grep -q "$API" "$DIR/stub-host" 2>/dev/null; then
	rm -f "$DIR/stub-keystore.p12" "$DIR/stub-truststore.p12" "$DIR/stub.crt"
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$API" \
		-ext "SAN=dns:$API,dns:server.example,dns:ads.example,dns:localhost,ip:127.0.0.1" \
		-keystore "$DIR/stub-keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
	keytool -exportcert -alias stub -keystore "$DIR/stub-keystore.p12" -storepass changeit -rfc -file "$DIR/stub.crt" 2>/dev/null
	keytool -importcert -noprompt -alias stub -file "$DIR/stub.crt" -keystore "$DIR/stub-truststore.p12" \
		-storetype PKCS12 -storepass changeit 2>/dev/null
	echo "$API" > "$DIR/stub-host"
fi
