-- Prosody for runs and tests on this machine: bin/services.sh starts it with this file.
-- Data, pid and log live in the directory named by the environment variable PROSODY_DATA
-- (bin/services.sh sets target/prosody).
local data = os.getenv("PROSODY_DATA") or "/tmp/yukon-prosody"

data_path = data
pidfile = data .. "/prosody.pid"
certificates = data
-- bin/services.sh puts a patched copy of mod_vjud here (see there).
plugin_paths = { data .. "/modules" }
log = { info = data .. "/prosody.log" }
daemonize = false
-- CI runs everything as root: stay root instead of switching to the user "prosody".
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
legacy_ssl_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "vcard"; "pep";
	"privacy_lists"; "register"; "posix";
}
modules_disabled = { "s2s"; "offline" }

-- Plain-text SASL PLAIN without TLS, on loopback only.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- XEP-0077 in-band registration, from loopback only (mod_register_limits' allow-list).
allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }
allowlist_registration_only = true
min_seconds_between_registrations = 0

VirtualHost "localhost"

-- XEP-0055 user search over every account of localhost, listed in the host's disco#items.
Component "search.localhost" "vjud"
	vjud_mode = "all"
	vjud_search_domain = "localhost"
