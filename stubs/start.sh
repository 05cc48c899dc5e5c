#!/usr/bin/env bash
# Starts the app the way the README says: the backend stand-in, then SharedCloudAlbumApp and
# MainActivity under Robolectric (stubs/AppStart.kt). A picture needs the native graphics runtime,
# which Robolectric ships for x86_64 only.
set -euo pipefail
cd "$(dirname "$0")/.."
case "$(uname -m)" in x86_64|amd64) run=startWithPicture ;; *) run=start ;; esac
mvn -B -q test -Dtest="AppStart#$run" -Dsurefire.failIfNoSpecifiedTests=false
