#!/usr/bin/env bash
# Makes the PKCS12 keystores of the stand-in CamDigiKey server (stubs/) and of the example
# application (example/), all issued by one test root CA. Run once from the project's root;
# the keystores are committed. Every password is "changeit".
set -eu
P=changeit
CA=$(mktemp -d)/ca.p12
V=36500
kt() { keytool -noprompt -storetype PKCS12 -storepass $P "$@"; }
issue() { # store alias [ext]: has the root sign the key of alias
  kt -keystore "$1" -certreq -alias "$2" \
    | kt -keystore "$CA" -gencert -alias root -validity $V ${3:+-ext "$3"} -rfc > "$1.pem"
  kt -keystore "$1" -importcert -alias "$2" -file "$1.pem"
  rm "$1.pem"
}
rm -f stubs/tls.p12 stubs/signer.p12 example/client.p12 example/truststore.p12
kt -keystore "$CA" -genkeypair -alias root -keyalg EC -groupname secp256r1 -validity $V \
  -dname "CN=CamDigiKey Test Root CA" -ext bc:c
kt -keystore "$CA" -exportcert -alias root -rfc > root.pem
for s in stubs/tls.p12 stubs/signer.p12 example/client.p12 example/truststore.p12; do
  kt -keystore "$s" -importcert -alias root -file root.pem
done
kt -keystore stubs/tls.p12 -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=localhost"
issue stubs/tls.p12 server san=dns:localhost
kt -keystore stubs/signer.p12 -genkeypair -alias signer -keyalg EC -groupname secp256r1 -dname "CN=CamDigiKey Test Signer"
issue stubs/signer.p12 signer
kt -keystore example/client.p12 -genkeypair -alias client -keyalg RSA -keysize 2048 -dname "CN=example.local"
issue example/client.p12 client
rm -rf root.pem "$(dirname "$CA")"
