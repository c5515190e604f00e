#!/usr/bin/env bash
# Starts the receiver stand-in (stubs/receiver: a plain stand-in of the screen-sharing receiver
# device) in a network namespace of its own, "qrecv", joined to this machine by a veth pair:
# this machine is 10.77.0.1, the receiver 10.77.0.2 (broadcast 10.77.0.255). Needs root and
# iproute2. It prints its address and pairing code, then every line it gets and sends.
# Options: --name NAME  --password DIGITS  --payload-key KEY  --refuse full|denied|dnd  --match-code N  --sync webrtc|rtsp|tcp  --speed-bytes N
# Commands on standard input: see Receiver.java.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
ns=qrecv host_ip=10.77.0.1 receiver_ip=10.77.0.2
if ! ip netns exec "$ns" true 2>/dev/null; then
    ip netns add "$ns"
    ip link add qr-host type veth peer name qr-recv
    ip link set qr-recv netns "$ns"
    ip addr add "$host_ip/24" dev qr-host
    ip link set qr-host up
    ip netns exec "$ns" ip addr add "$receiver_ip/24" dev qr-recv
    ip netns exec "$ns" ip link set qr-recv up
    ip netns exec "$ns" ip link set lo up
fi
gson=$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
[ -f "$gson" ] || mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.10.1 >/dev/null
# Java-WebSocket (and its slf4j-api) for the screen stream on 6790 (Mirror.java).
m2=$HOME/.m2/repository
ws=$m2/org/java-websocket/Java-WebSocket/1.5.7/Java-WebSocket-1.5.7.jar
slf4j=$m2/org/slf4j/slf4j-api/2.0.6/slf4j-api-2.0.6.jar
[ -f "$ws" ] || mvn -q dependency:get -Dartifact=org.java-websocket:Java-WebSocket:1.5.7 >/dev/null
[ -f "$slf4j" ] || mvn -q dependency:get -Dartifact=org.slf4j:slf4j-api:2.0.6 >/dev/null
gson=$gson:$ws:$slf4j
out=$root/build/app/target/receiver
if [ ! -d "$out" ] || [ -n "$(find "$here" -name '*.java' -newer "$out")" ]; then
    mkdir -p "$out"
    javac -nowarn -d "$out" -cp "$gson" "$here"/*.java
    touch "$out"
fi
# The discovery reply's type is the protocol word of the app's own broadcast bean.
word=$(grep -o 'type.equals("[^"]*")' "$root/src/main/java/com/brarovex/qshare/bean/transfer/BroadcastFormat.java" | cut -d'"' -f2)
exec ip netns exec "$ns" java -cp "$out:$gson" Receiver --address "$receiver_ip" --word "$word" "$@"
