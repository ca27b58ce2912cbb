#!/bin/bash
# Starts the backend stand-in and the app under Robolectric, logs in, and writes the home screen
# to target/start/home.png and home.txt.  Usage: ./start.sh [login] [password]
cd "$(dirname "$0")"
exec mvn -q test -Dbuild.dir="${BUILD_DIR:-$PWD/target}" -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlogin="${1:-jan}" -Dpassword="${2:-haslo123}"
