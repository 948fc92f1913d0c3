#!/bin/sh
# Stand-in server (stubs/server, in place of the app's servers): compiles it and starts it alone,
# on port ${1:-8089}, with stubs/server/seed.json. Run from anywhere; it works from the project root.
set -e
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/stubserver.cp
exec java -cp "target/test-classes:$(cat target/stubserver.cp)" stubserver.StubServer "$@"
