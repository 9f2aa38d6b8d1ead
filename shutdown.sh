#!/bin/sh
# Stops the LordeTia that ./run.sh started (same settings: LORDETIA_DATA_DIR, LORDETIA_SHUTDOWN_PORT, LORDETIA_TOMCAT_DIR).
cd "$(dirname "$0")"
ROOT=$(pwd)
DATA_DIR=${LORDETIA_DATA_DIR:-$ROOT/data}
DATA_DIR=$(cd "$DATA_DIR" 2>/dev/null && pwd) || { echo "No data directory $DATA_DIR: LordeTia is not running." >&2; exit 1; }
TOMCAT_DIR=${LORDETIA_TOMCAT_DIR:-$ROOT/tomcat}
CATALINA_PID=$DATA_DIR/tomcat.pid
# "catalina.sh stop" passes JAVA_OPTS (not CATALINA_OPTS) to the JVM that reads server.xml for the shutdown port
JAVA_OPTS="-DlordeTia.shutdown.port=${LORDETIA_SHUTDOWN_PORT:-8005} -DlordeTia.http.port=${LORDETIA_PORT:-8080} $JAVA_OPTS"
export CATALINA_PID JAVA_OPTS
# waits up to 70 s (the program itself exits after lordeTia.system.stopTimeoutInSeconds, 60 s), then kills
"$TOMCAT_DIR/bin/catalina.sh" stop 70 -force
