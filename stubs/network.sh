#!/usr/bin/env bash
# Stand-in network for the Device tab: a network namespace "discoverer" for the program (loopback
# up) and, for each of N boards, a namespace board<k> joined to it by a veth pair on 10.231.<k>.0/24
# (program side .1, board side .2), with broadcaster.py answering there as a board.
# Nothing the program broadcasts in "discoverer" reaches the machine's own network.
#
# Usage (root): network.sh up N | network.sh down
# Then: ip netns exec discoverer java -jar target/discoverer-0.1.jar
set -e
here=$(cd "$(dirname "$0")" && pwd)

case "$1" in
up)
	ip netns add discoverer
	ip -n discoverer link set lo up
	for k in $(seq 1 "${2:-2}"); do
		ip netns add "board$k"
		ip -n "board$k" link set lo up
		ip link add "veth$k" netns discoverer type veth peer name eth0 netns "board$k"
		ip -n discoverer addr add "10.231.$k.1/24" brd + dev "veth$k"
		ip -n discoverer link set "veth$k" up
		ip -n "board$k" addr add "10.231.$k.2/24" brd + dev eth0
		ip -n "board$k" link set eth0 up
		mac=$(printf '02:00:00:00:00:%02x' "$k")
		ip netns exec "board$k" python3 "$here/broadcaster.py" "$mac" "BRD-$k" "$k" "SN100$k" \
			>"/tmp/discoverer-board$k.log" 2>&1 &
		echo $! >"/tmp/discoverer-board$k.pid"
		echo "board$k: SN100$k, BRD-$k, 10.231.$k.2, $mac"
	done
	;;
down)
	for pid in /tmp/discoverer-board*.pid; do
		[ -e "$pid" ] || continue
		kill "$(cat "$pid")" 2>/dev/null || true
		rm -f "$pid"
	done
	for ns in $(ip netns list | awk '$1 ~ /^board[0-9]+$/ || $1 == "discoverer" {print $1}'); do
		ip netns del "$ns"
	done
	;;
*)
	echo "usage: $0 up N | down" >&2
	exit 1
	;;
esac
