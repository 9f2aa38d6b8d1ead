#!/bin/sh
# Starts LordeTia on Tomcat 11 in the background (log: $LORDETIA_TOMCAT_DIR/logs/catalina.out); ./shutdown.sh stops it.
# Builds the WAR if it is missing, takes Tomcat from Maven Central (org.apache.tomcat:tomcat:<version>:zip) on the
# first start and deploys the WAR as the root application. Settings (environment variables):
#   LORDETIA_DATA_DIR      data directory: config database, settings files, logs (default ./data)
#   LORDETIA_PORT          HTTP port (default 8080)
#   LORDETIA_SHUTDOWN_PORT Tomcat's shutdown port (default 8005)
#   LORDETIA_TOMCAT_DIR    where Tomcat is unpacked (default ./tomcat)
#   TOMCAT_VERSION         Tomcat 11 version taken from Maven Central (default 11.0.24)
#   JAVA_HOME              a Java 25 (the program is built for it)
#   JAVA_OPTS              more JVM options
set -e
cd "$(dirname "$0")"
ROOT=$(pwd)
DATA_DIR=${LORDETIA_DATA_DIR:-$ROOT/data}
mkdir -p "$DATA_DIR"
DATA_DIR=$(cd "$DATA_DIR" && pwd)
PORT=${LORDETIA_PORT:-8080}
SHUTDOWN_PORT=${LORDETIA_SHUTDOWN_PORT:-8005}
TOMCAT_VERSION=${TOMCAT_VERSION:-11.0.24}
TOMCAT_DIR=${LORDETIA_TOMCAT_DIR:-$ROOT/tomcat}
WAR=$ROOT/001_lordeTia/target/lordeTia.war
RESOURCES=$ROOT/001_lordeTia/src/main/resources

if [ -f "$DATA_DIR/tomcat.pid" ] && kill -0 "$(cat "$DATA_DIR/tomcat.pid")" 2>/dev/null; then
    echo "LordeTia is already running (pid $(cat "$DATA_DIR/tomcat.pid")). Stop it with ./shutdown.sh." >&2
    exit 1
fi

JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
JAVA_VERSION=$("$JAVA" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.specification.version = //p')
if [ "${JAVA_VERSION:-0}" -lt 25 ] 2>/dev/null; then
    echo "LordeTia needs Java 25; $JAVA is Java $JAVA_VERSION. Set JAVA_HOME to a Java 25." >&2
    exit 1
fi

if [ ! -f "$WAR" ]; then
    echo "Building $WAR"
    mvn -B -ntp -q install -DskipTests
fi

if [ ! -x "$TOMCAT_DIR/bin/catalina.sh" ]; then
    echo "Taking Tomcat $TOMCAT_VERSION from Maven Central"
    UNPACK=$ROOT/target/tomcat-$TOMCAT_VERSION
    rm -rf "$UNPACK" "$ROOT/target/dependency-maven-plugin-markers"
    mvn -B -ntp -q -N dependency:unpack -Dartifact="org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip" -DoutputDirectory="$UNPACK"
    mkdir -p "$(dirname "$TOMCAT_DIR")"
    mv "$UNPACK/apache-tomcat-$TOMCAT_VERSION" "$TOMCAT_DIR"
    rm -rf "$TOMCAT_DIR"/webapps/*
    chmod +x "$TOMCAT_DIR"/bin/*.sh
    # ports from system properties (Tomcat replaces ${...} in server.xml)
    sed -i 's/port="8080"/port="${lordeTia.http.port}"/; s/port="8005"/port="${lordeTia.shutdown.port}"/' "$TOMCAT_DIR/conf/server.xml"
fi

# the WAR as the root application, replaced on every start
rm -rf "$TOMCAT_DIR/webapps/ROOT" "$TOMCAT_DIR/webapps/ROOT.war"
cp "$WAR" "$TOMCAT_DIR/webapps/ROOT.war"

# settings files are written once and kept (the program encrypts the passwords in them);
# the config database migrations (Flyway, ${lordeTia.config.location}sql/<config.db.type>) follow the program
for f in lordeTia_db.properties lordeTia_production.properties; do
    [ -f "$DATA_DIR/$f" ] || cp "$RESOURCES/$f" "$DATA_DIR/$f"
done
# the port also in the links and redirects the program builds (a key in this file overrides the config database)
sed -i '/^lordeTia\.port=/d' "$DATA_DIR/lordeTia_production.properties"
echo "lordeTia.port=$PORT" >> "$DATA_DIR/lordeTia_production.properties"
rm -rf "$DATA_DIR/sql"
cp -r "$RESOURCES/sql" "$DATA_DIR/sql"
mkdir -p "$DATA_DIR/logs"

CATALINA_PID=$DATA_DIR/tomcat.pid
CATALINA_OPTS="-DlordeTia.dataDir=file://$DATA_DIR -DlordeTia.config.location=file://$DATA_DIR/ -DlordeTia.logDir=$DATA_DIR/logs -Dspring.profiles.active=production -DlordeTia.http.port=$PORT -DlordeTia.shutdown.port=$SHUTDOWN_PORT $CATALINA_OPTS"
export CATALINA_PID CATALINA_OPTS
"$TOMCAT_DIR/bin/catalina.sh" start
echo "LordeTia starts on http://localhost:$PORT/ (data: $DATA_DIR, log: $TOMCAT_DIR/logs/catalina.out)"
