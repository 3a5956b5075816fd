#!/usr/bin/env bash
# Writes ${TLS_OUTPUT_DIR}/server-keystore.p12 (password PKCS_PASSWORD): a server certificate for
# localhost, 127.0.0.1, this host's name, TLS_PRIMARY_IP and TLS_EXTRA_SAN_IPS, signed by the root
# CA kept in the same folder (root-ca.crt, root-ca.key), which is made once and then reused.
set -euo pipefail

out="${TLS_OUTPUT_DIR:-/etc/api-proxy/tls}"
pass="${PKCS_PASSWORD:?PKCS_PASSWORD is required}"
mkdir -p "$out"
cd "$out"

if [[ ! -s root-ca.crt || ! -s root-ca.key ]]; then
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
        -subj "/CN=ovirt-adapter root CA" \
        -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
        -keyout root-ca.key -out root-ca.crt 2>/dev/null
    chmod 600 root-ca.key
    echo "created root CA $out/root-ca.crt"
fi

san="DNS:localhost,DNS:$(hostname),IP:127.0.0.1"
for ip in ${TLS_PRIMARY_IP:-} ${TLS_EXTRA_SAN_IPS:-}; do
    [[ ",$san," == *",IP:$ip,"* ]] || san="$san,IP:$ip"
done

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
openssl req -new -newkey rsa:2048 -nodes -sha256 -subj "/CN=${TLS_PRIMARY_IP:-localhost}" \
    -keyout "$work/server.key" -out "$work/server.csr" 2>/dev/null
printf 'subjectAltName=%s\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' "$san" > "$work/ext.cnf"
openssl x509 -req -sha256 -days 3650 -in "$work/server.csr" -CA root-ca.crt -CAkey root-ca.key \
    -CAcreateserial -CAserial "$work/root-ca.srl" -extfile "$work/ext.cnf" -out "$work/server.crt" 2>/dev/null
openssl pkcs12 -export -name server -inkey "$work/server.key" -in "$work/server.crt" -certfile root-ca.crt \
    -passout "pass:$pass" -out server-keystore.p12
chmod 600 server-keystore.p12
echo "wrote $out/server-keystore.p12 (SAN $san)"
