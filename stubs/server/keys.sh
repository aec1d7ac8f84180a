#!/bin/sh
# Stand-in for the account server: makes, if missing, its TLS keystore target/stub.p12 (PKCS12,
# password changeit, self-signed for the account hosts) and target/hosts (one line mapping to
# 127.0.0.1 every host name the app calls: the seed's accounts and demo subdomains, the retry host
# and the registration host). Paths are relative to the project root, whatever the current dir.
# The JVM that runs the app gets:
#   -Djdk.net.hosts.file=target/hosts -Djavax.net.ssl.trustStore=target/stub.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -e
cd "$(dirname "$0")/../.."
mkdir -p target

if [ ! -f target/stub.p12 ]; then
    keytool -genkeypair -noprompt -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=cuentas-app.example, O=stand-in" \
        -ext "SAN=dns:*.cuentas-app.example,dns:cuentas-app.example,dns:sync-backup.example,dns:www.company.example" \
        -storetype PKCS12 -keystore target/stub.p12 -storepass changeit -keypass changeit
fi

# STUB_IP (default 127.0.0.1) is the loopback address the stand-in listens on (-Dstubserver.ip).
ip=${STUB_IP:-127.0.0.1}
if [ ! -f target/hosts ] || ! grep -q "^$ip " target/hosts; then
    # Subdomains: "account <sub>" and "demos <sub> ..." lines of the seed (a hosts file has no
    # wildcards).
    subs=$(sed -n -e 's/^account[[:space:]]\{1,\}//p' -e 's/^demos[[:space:]]\{1,\}//p' stubs/server/seed.txt | tr -s ' \t' '\n\n' | tr 'A-Z' 'a-z')
    nombres=""
    for s in $subs; do
        nombres="$nombres $s.cuentas-app.example"
    done
    echo "$ip$nombres cuentas-app.example sync-backup.example www.company.example" > target/hosts
fi
