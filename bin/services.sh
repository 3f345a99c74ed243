#!/usr/bin/env bash
# Starts, on this machine, what a run of the two MIDlets and the tests need: the XMPP server (Prosody)
# and the stand-ins of stubs/ that run as servers. Run after `mvn -B package -DskipTests` (it uses
# target/classes and target/classpath.txt). Logs go to target/services/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/services
CP="target/classes:$(cat target/classpath.txt)"

# --- Prosody ---
# prosody/prosody.cfg.lua on 127.0.0.1:5222, data under target/prosody; test accounts alice/alice, bob/bob.
export PROSODY_DATA="$PWD/target/prosody"
PROSODY_CFG="$PWD/prosody/prosody.cfg.lua"
mkdir -p "$PROSODY_DATA/modules/mod_vjud"
# Debian's mod_vjud ends a search without an e-mail address in a Lua error (jid_split(false)): patched copy
cp /usr/lib/prosody/modules/mod_vjud/vcard.lib.lua "$PROSODY_DATA/modules/mod_vjud/"
sed 's/jid_split(email)/jid_split(email or "")/' /usr/lib/prosody/modules/mod_vjud/mod_vjud.lua >"$PROSODY_DATA/modules/mod_vjud/mod_vjud.lua"
if ! kill -0 "$(cat "$PROSODY_DATA/prosody.pid" 2>/dev/null)" 2>/dev/null; then
  # the Debian package may have started its own Prosody on 5222
  service prosody stop >/dev/null 2>&1 || true
  prosody --config "$PROSODY_CFG" >target/services/prosody.out 2>&1 &
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.2; done
fi
for u in alice bob; do prosodyctl --config "$PROSODY_CFG" register $u localhost $u; done

# --- phone services (local message protocol) ---
# stub.nokia.services.PhoneServices: nokia.phonebook, nokia.phone-status, nokia.ui-status,
# nokia.active-standby, nokia.sa.service-registry and the image processing service. Names find their
# ports through $LOCALMSG_DIR/<name>.port (the JVMs' localmsg.dir, default /tmp/localmsg); the phone's
# settings (network_status=Home|Roam, flight_mode ...) are read from $LOCALMSG_DIR/phone.properties.
LOCALMSG_DIR="${LOCALMSG_DIR:-/tmp/localmsg}"
if [ -f target/services/phone.pid ] && kill -0 "$(cat target/services/phone.pid)" 2>/dev/null; then
  kill "$(cat target/services/phone.pid)"; sleep 0.5
fi
rm -f "$LOCALMSG_DIR/nokia.image-processing.port"
java -Dlocalmsg.dir="$LOCALMSG_DIR" -Dimage.root="$HOME/.microemulator/filesystem" -cp "$CP" \
  stub.nokia.services.PhoneServices >target/services/phone.out 2>&1 &
echo $! >target/services/phone.pid
for i in $(seq 50); do [ -f "$LOCALMSG_DIR/nokia.image-processing.port" ] && break; sleep 0.2; done

# --- account service ---
# The stand-in (stubs/stub/accounts) at https://accounts.example/rest/1.0/ (the URL in Registry): this
# machine points accounts.example at 127.0.0.1; its certificate is made here, and the JVMs that talk to
# it trust target/services/accounts-trust.p12 (password changeit). Accounts it registers are also made
# on the XMPP server. The account file of AccountManager lies in MicroEmulator's FileConnection root.
grep -q "[[:space:]]accounts\.example\b" /etc/hosts || echo "127.0.0.1 accounts.example" >> /etc/hosts
mkdir -p "$HOME/.microemulator/filesystem/C:/predefjava/predefcollections" target/services/accounts
# The key is made once per machine (ACCOUNTS_KEY_DIR), so every build's JVMs trust the running service.
KEYS="${ACCOUNTS_KEY_DIR:-$HOME/.yukon-accounts}"
mkdir -p "$KEYS"
if [ ! -f "$KEYS/accounts.p12" ] || [ ! -f "$KEYS/accounts-trust.p12" ]; then
  rm -f "$KEYS/accounts.p12" "$KEYS/accounts-trust.p12"
  keytool -genkeypair -alias accounts -keyalg RSA -keysize 2048 -validity 3650 -dname CN=accounts.example \
    -ext SAN=dns:accounts.example -keystore "$KEYS/accounts.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias accounts -rfc -file "$KEYS/accounts.pem" \
    -keystore "$KEYS/accounts.p12" -storepass changeit
  keytool -importcert -noprompt -alias accounts -file "$KEYS/accounts.pem" \
    -keystore "$KEYS/accounts-trust.p12" -storetype PKCS12 -storepass changeit
fi
cp "$KEYS/accounts.p12" "$KEYS/accounts-trust.p12" target/services/
if [ -f target/services/accounts.pid ] && kill -0 "$(cat target/services/accounts.pid)" 2>/dev/null; then
  kill "$(cat target/services/accounts.pid)"; sleep 0.5
fi
XMPP_DOMAIN=$(sed -n 's#^xmpp-domain: *##p' src/main/jad/yukon.jad)
java -cp "$CP" stub.accounts.AccountService 443 target/services/accounts target/services/accounts.p12 changeit \
  "$XMPP_DOMAIN" prosodyctl --config "$PROSODY_CFG" register > target/services/accounts.log 2>&1 &
echo $! > target/services/accounts.pid
for i in $(seq 50); do grep -q "Account service stand-in on" target/services/accounts.log && break; sleep 0.1; done

# --- SUPL server ---
# The stand-in SLP (stubs/stub/supl) on the port of supl-server-url in src/main/jad/yukon.jad.
SUPL_PORT=$(sed -n 's#^supl-server-url: .*:\([0-9]*\)$#\1#p' src/main/jad/yukon.jad)
if [ -f target/services/supl.pid ] && kill -0 "$(cat target/services/supl.pid)" 2>/dev/null; then
  kill "$(cat target/services/supl.pid)"; sleep 0.5
fi
java -cp "$CP" stub.supl.SuplServer "$SUPL_PORT" stubs/stub/supl/cells.txt > target/services/supl.log 2>&1 &
echo $! > target/services/supl.pid
for i in $(seq 50); do grep -q "SUPL stand-in on" target/services/supl.log && break; sleep 0.1; done
