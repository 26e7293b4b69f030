#!/usr/bin/env bash
# Starts the ingest stand-ins in the background: the relay on RTMPS port 1936 (HTTP-FLV on 8000)
# and the YouTube ingest on RTMPS port 443 (HTTP-FLV on 8443). Makes the self-signed certificate
# for localhost and a.rtmps.youtube.com, and the JVM trust store, when missing. A second run
# leaves running servers alone.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --silent
mkdir -p run
if [ ! -f run/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout run/key.pem -out run/cert.pem \
    -addext "subjectAltName=DNS:localhost,DNS:a.rtmps.youtube.com" 2>/dev/null
  keytool -importcert -noprompt -alias ingest -file run/cert.pem -keystore run/truststore.p12 -storepass prisavio >/dev/null 2>&1
fi
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for ports in "1936 8000" "443 8443"; do
  set -- $ports
  listening "$1" || nohup node server.js "$1" "$2" >"run/ingest-$1.log" 2>&1 &
done
for _ in $(seq 50); do listening 1936 && listening 443 && listening 8000 && listening 8443 && exit 0; sleep 0.2; done
echo "ingest stand-ins did not start; see stubs/ingest/run/*.log" >&2
exit 1
