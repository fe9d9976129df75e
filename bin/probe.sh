#!/bin/sh
# Starts a probe in server home $1 (made from conf/ at first start), after `mvn -B -q package -DskipTests`:
# name (DMSID) $2, Central on localhost:$3, HTTP port $4, HTTPS port $4+400, database opm_<name>, customer <name>.
# More key=value settings for a new home may follow (they win), e.g. DB_URL=... HTTPS_PORT=...
[ $# -ge 4 ] || { echo "usage: $0 <home> <name> <centralPort> <port> [key=value ...]" >&2; exit 2; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
home=$1 name=$2 central=$3 port=$4; shift 4
db=opm_$(echo "$name" | tr 'A-Z' 'a-z' | tr -c 'a-z0-9\n' '_')
exec java -Dopm.conf="$ROOT/conf" -cp "$ROOT/target/classes:$ROOT/target/lib/*" com.adventnet.nms.server.HostServer "$home" \
    ServerRole=2 WEBSERVER_PORT="$port" HTTPS_PORT=$((port + 400)) \
    "DB_URL=jdbc:postgresql://localhost:5432/$db?user=opm&password=opm" \
    PROCESS_CLASS=com.me.opmanager.extranet.remote.operations.server.probe.RegionalServerBE \
    EVENT_FILTERS=com.me.opmanager.extranet.remote.communication.di.probe.RegionalAlertFilter \
    NOCServerDetails.NOCServerName=localhost NOCServerDetails.NOCServerPort="$central" NOCServerDetails.DMSID="$name" \
    NOCServerDetails.CustomerName="$name" "$@"
