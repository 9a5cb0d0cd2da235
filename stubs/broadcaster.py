#!/usr/bin/env python3
"""Stand-in for one board answering the Device tab's discovery (DiscoverController).

Usage: broadcaster.py MAC MODEL ID SERIAL     e.g. broadcaster.py 02:00:00:00:00:01 BRD-1 1 SN1001

Binds UDP 30303; to each discovery request it answers the sender, port 30303, with: type 2 and
the 6 MAC bytes, type 5 and the 4 bytes of its own IPv4 address (the one the request reached),
each followed by \\r\\n, then \\r\\n and "name:<model>\\r\\nID:<id>\\r\\nSN:<serial>".
Started by network.sh in a network namespace of its own.
"""
import socket
import sys

REQUEST = b"Discovery: Who is out there?"


def own_address(peer):
    """The address of this board on the link the request came in by."""
    probe = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    probe.connect((peer, 30303))
    address = probe.getsockname()[0]
    probe.close()
    return address


if __name__ == "__main__":
    mac, model, ident, serial = sys.argv[1:5]
    text = "name:%s\r\nID:%s\r\nSN:%s" % (model, ident, serial)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", 30303))
    print("board", serial, "listening on UDP 30303", flush=True)
    while True:
        data, peer = sock.recvfrom(1500)
        if not data.startswith(REQUEST):
            continue
        address = own_address(peer[0])
        reply = (b"\x02" + bytes.fromhex(mac.replace(":", "")) + b"\r\n"
                 + b"\x05" + socket.inet_aton(address) + b"\r\n"
                 + b"\r\n" + text.encode("utf-8"))
        sock.sendto(reply, (peer[0], 30303))
        print("answered", peer[0], "as", address, flush=True)
