#!/usr/bin/env bash
# Stand-in for the user's A3 USB token: a fresh SoftHSM2 software token (PKCS#11) in stubs/token,
# with its own softhsm2.conf, holding a test RSA key with a self-signed certificate (also in
# stubs/token/a3.cer) behind the test PIN 1234. Programs reach it with SOFTHSM2_CONF=stubs/token/softhsm2.conf.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)/token"
rm -rf "$DIR" && mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$DIR/softhsm2.conf"
printf 'name=A3\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n' > "$DIR/pkcs11.cfg"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label A3 --pin 1234 --so-pin 12345678
TOKEN=(-keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$DIR/pkcs11.cfg" -storepass 1234 -alias a3)
keytool -genkeypair "${TOKEN[@]}" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Certificado de Teste A3"
keytool -exportcert "${TOKEN[@]}" -rfc -file "$DIR/a3.cer"
