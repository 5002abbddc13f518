#!/usr/bin/env bash
# Starts or stops a three-server ZooKeeper ensemble on 127.0.0.1:2181-2183, the Autohealer's address.
# Usage: scripts/zookeeper.sh start|stop. Configs, data, logs and pids go to target/zookeeper.
set -euo pipefail
cd "$(dirname "$0")/.."
work=$PWD/target/zookeeper
case "${1:-}" in
start)
    mkdir -p "$work"
    mvn -B -q -pl autohealer dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$work/classpath"
    for id in 1 2 3; do
        mkdir -p "$work/$id"
        echo "$id" > "$work/$id/myid"
        cat > "$work/$id.cfg" <<EOF
tickTime=2000
initLimit=10
syncLimit=5
dataDir=$work/$id
clientPort=$((2180 + id))
clientPortAddress=127.0.0.1
admin.enableServer=false
server.1=127.0.0.1:2888:3888
server.2=127.0.0.1:2889:3889
server.3=127.0.0.1:2890:3890
EOF
        nohup java -cp "$(cat "$work/classpath")" org.apache.zookeeper.server.quorum.QuorumPeerMain "$work/$id.cfg" \
            > "$work/$id.log" 2>&1 &
        echo $! > "$work/$id.pid"
    done
    # Calls fail with ConnectionLoss until a leader is elected: wait until every server has its mode.
    mode() { exec 3<>"/dev/tcp/127.0.0.1/$1" && echo srvr >&3 && grep Mode <&3; }
    for _ in $(seq 60); do
        if [ "$( (mode 2181; mode 2182; mode 2183) 2>/dev/null | wc -l)" = 3 ]; then
            echo "ZooKeeper ensemble serving on 127.0.0.1:2181-2183"
            exit 0
        fi
        sleep 1
    done
    echo "ZooKeeper ensemble not serving after 60 s: see $work/*.log" >&2
    exit 1
    ;;
stop)
    for id in 1 2 3; do
        kill "$(cat "$work/$id.pid")" && rm "$work/$id.pid"
    done
    ;;
*)
    echo "Usage: $0 start|stop" >&2
    exit 1
    ;;
esac
