#!/usr/bin/env bash
# Stand-in for the launcher download server: makes the key pair for launcher.technicpack.net
# when absent (never committed), then serves the folder given as $1 on 127.0.0.1:443.
set -eu
cd "$(dirname "$0")"
[ -f launcher.p12 ] || keytool -genkeypair -alias launcher -keyalg RSA -validity 365 \
    -dname CN=launcher.technicpack.net -ext san=dns:launcher.technicpack.net \
    -storetype PKCS12 -keystore launcher.p12 -storepass changeit
exec java ServidorDownload.java "$(cd "$OLDPWD" && realpath "$1")" launcher.p12
