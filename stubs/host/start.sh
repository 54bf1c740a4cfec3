#!/bin/sh
# Starts (or, with "stop", stops) the stand-in host: host.py (backend, relay, SMS gateway, teacher) in netns yiqu at 10.77.0.2.
# Root side of the veth pair: 10.77.0.1/24. Idempotent; needs root. Log /tmp/yiqu-host.log, pid /tmp/yiqu-host.pid.
DIR=$(cd "$(dirname "$0")" && pwd)
NS=yiqu PIDF=/tmp/yiqu-host.pid LOG=/tmp/yiqu-host.log
running() { [ -f $PIDF ] && kill -0 "$(cat $PIDF)" 2>/dev/null; }

if [ "$1" = stop ]; then
	if running; then
		kill "$(cat $PIDF)"
		while running; do sleep 0.1; done
	fi
	rm -f $PIDF
	ip netns del $NS 2>/dev/null   # also removes the veth pair
	exit 0
fi

running && exit 0
set -e
ip netns list | grep -qw "^$NS" || ip netns add $NS
ip link show yiqu0 >/dev/null 2>&1 || ip link add yiqu0 type veth peer name yiqu1 netns $NS
ip addr replace 10.77.0.1/24 dev yiqu0
ip link set yiqu0 up
ip -n $NS addr replace 10.77.0.2/24 dev yiqu1
ip -n $NS link set yiqu1 up
ip -n $NS link set lo up

PY=$(python3 -c 'import sys; print(sys.executable)')
ip netns exec $NS "$PY" -u "$DIR/host.py" >>$LOG 2>&1 &
echo $! >$PIDF
for i in $(seq 100); do
	curl -s --noproxy '*' -o /dev/null -m 1 http://10.77.0.2:8080/ && exit 0
	running || break
	sleep 0.1
done
echo "stand-in host did not start; see $LOG" >&2
exit 1
