#!/bin/sh
# Regenerates the stand-in server's TLS files (JDK keytool only):
#   server.p12 - key + self-signed certificate for the server (PKCS12, password changeit)
#   trust.p12  - trust store holding only that certificate (for the app's JVM / tests)
set -e
cd "$(dirname "$0")"
rm -f server.p12 trust.p12 server.crt.tmp
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=host-one.example" \
  -ext "SAN=dns:host-one.example,dns:host-two.example,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore server.p12 -storepass changeit -file server.crt.tmp
keytool -importcert -noprompt -alias server -file server.crt.tmp \
  -storetype PKCS12 -keystore trust.p12 -storepass changeit
rm -f server.crt.tmp
