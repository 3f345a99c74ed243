#!/usr/bin/env bash
# Starts, on this machine, what a run of the two MIDlets and the tests need: the XMPP server (Prosody)
# and the stand-ins of stubs/ that run as servers. Run after `mvn -B package -DskipTests` (it uses
# target/classes and target/classpath.txt). Logs go to target/services/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/services
CP="target/classes:$(cat target/classpath.txt)"

# --- Prosody ---

# --- phone services (local message protocol) ---

# --- account service ---

# --- SUPL server ---
