#!/usr/bin/env bash
# One command from a clean checkout: the Debian packages aapt needs, then Maven (default goal: test).
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq "${need[@]}" >/dev/null
fi
if [ $# -eq 0 ]; then set -- test; fi
exec mvn -B "$@"
