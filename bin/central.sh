#!/bin/sh
# Starts Central in server home $1 (made from conf/ at first start), after `mvn -B -q package -DskipTests`.
# More key=value settings for a new home may follow, e.g. WEBSERVER_PORT=8060 HTTPS_PORT=8443 DB_URL=...
[ $# -ge 1 ] || { echo "usage: $0 <home> [key=value ...]" >&2; exit 2; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
home=$1; shift
exec java -Dopm.conf="$ROOT/conf" -cp "$ROOT/target/classes:$ROOT/target/lib/*" com.adventnet.nms.server.HostServer "$home" "$@"
