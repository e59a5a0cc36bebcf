#!/bin/sh
# Stand-in certificate: makes keystore.jks (the stand-in server's key, password changeit) and
# truststore.jks (what the test JVM trusts) for every host name in ../hosts. Run from stubs/server.
set -e
SAN=$(awk '/^127\.0\.0\.1/ && $2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}' ../hosts)
rm -f keystore.jks truststore.jks standin.cer
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stand-in server" \
	-ext "SAN=$SAN" -keystore keystore.jks -storetype JKS -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore keystore.jks -storepass changeit -file standin.cer
keytool -importcert -noprompt -alias standin -file standin.cer -keystore truststore.jks -storetype JKS -storepass changeit
rm standin.cer
