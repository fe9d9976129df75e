#!/bin/sh
# Stand-in for the host's upgrade tool: not the vendor code. It upgrades nothing.
# SUMUtil.startUpgrade runs it from the server home as
#   sh conf/upgradeController.sh -localPort <port> -isSSLEnabled <true|false> -isProbe <true|false>
# and it records that call in <home>/logs/upgradeController.args (properties: arg.N, cwd, env.NAME).
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
OUT="$HOME_DIR/logs/upgradeController.args"
{
    n=1
    for a in "$@"; do
        echo "arg.$n=$a"
        n=$((n + 1))
    done
    echo "cwd=$(pwd)"
    env | sort | sed 's/^/env./'
} > "$OUT.tmp" && mv "$OUT.tmp" "$OUT"
echo "upgradeController stand-in: call recorded in $OUT"
