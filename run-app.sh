#!/usr/bin/env bash
# Starts the app from its launcher under Robolectric (no Surefire), writes a PNG and prints the texts on screen.
#   [APP_LOGIN=true] [APP_LOG=true] [APP_QUALIFIERS=w411dp-h731dp-xhdpi] ./run-app.sh [out.png]   (builds first)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile
exec java -Drobolectric.usePreinstrumentedJars=false ${APP_QUALIFIERS:+-Dapp.qualifiers=$APP_QUALIFIERS} \
  ${APP_LOGIN:+-Dapp.login=$APP_LOGIN} ${APP_LOG:+-Dapp.log=$APP_LOG} \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.branezo.inky_secure.AppLauncher "${1:-target/screenshot.png}"
