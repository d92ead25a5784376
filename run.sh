#!/bin/sh
# Starts the host runner (stubs/src/main/java/host/Runner.java) on a job file, building the
# modules first. Usage: ./run.sh job.json
set -e
job=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
cd "$(dirname "$0")"
mvn -B -q -Dstyle.color=never package -DskipTests >&2
mvn -B -q -Dstyle.color=never -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
cp=$(cat stubs/target/classpath.txt)
for module in stubs 001_common 002_opplugin 003_service 004_servicehelper; do
    [ -d "$module/target/classes" ] && cp="$cp:$module/target/classes"
done
exec java -cp "$cp" host.Runner "$job"
