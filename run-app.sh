#!/usr/bin/env bash
# Starts the app from its launcher under Robolectric (no Surefire), writes a PNG and prints the texts on screen.
#   [APP_QUALIFIERS=w411dp-h731dp-xhdpi] ./run-app.sh [out.png]   (builds first if needed)
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/test-classpath.txt ] && [ -f target/test-classes/com/branezo/inky_secure/AppLauncher.class ] \
  || mvn -q -B test-compile
exec java -Drobolectric.usePreinstrumentedJars=false ${APP_QUALIFIERS:+-Dapp.qualifiers=$APP_QUALIFIERS} \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.branezo.inky_secure.AppLauncher "${1:-target/screenshot.png}"
