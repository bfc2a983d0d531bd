#!/usr/bin/env bash
# Stand-in printer queue: installs Debian's CUPS, starts it and adds the raw queue POS-80 whose
# socket backend sends each job to the printer stand-in (PrinterStub) on 127.0.0.1:9100.
set -euo pipefail
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-client cups-bsd >/dev/null
fi
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 1 20); do lpstat -r >/dev/null 2>&1 && break; sleep 0.5; done
lpadmin -p POS-80 -E -v socket://127.0.0.1:9100 -m raw 2>/dev/null || lpadmin -p POS-80 -E -v socket://127.0.0.1:9100
cupsenable POS-80
cupsaccept POS-80
lpstat -v POS-80
