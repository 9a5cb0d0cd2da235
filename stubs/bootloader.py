#!/usr/bin/env python3
"""Stand-in for a board in its serial bootloader, for the Flash tab (SerialPortManager).

Usage: bootloader.py LINK OUTPUT     e.g. bootloader.py /dev/ttyBOOT0 flashed.bin (root under /dev)

Opens a pseudo-terminal in raw mode and links its device at LINK. Each trigger byte '>' is
answered with 0x51. Frames are: guard 0x5048434D, size, command, address (little-endian uint32),
then the payload. Unlock 0xa0 answers 0x50 and starts a blank (0xFF) image of the length in its
payload at its address; data 0xa1 stores the payload at its address and answers 0x50; verify 0xa2
answers 0x53 when the image's CRC (reflected CRC-32 from -1, no final inversion) equals the address
field, else 0x54; reset 0xa3 with its 16 payload bytes writes the image to OUTPUT and answers 0x50.
The size counts the address and the payload; a reset with another payload size answers 0x52.
Each command is printed.
"""
import os
import signal
import struct
import sys
import tty
import zlib

GUARD = struct.pack("<I", 0x5048434D)


def read_exact(fd, n):
    data = b""
    while len(data) < n:
        data += os.read(fd, n - len(data))
    return data


def serve(master, output):
    base, image = 0, None
    while True:
        first = read_exact(master, 1)
        if first == b">":
            os.write(master, b"\x51")
            continue
        if first != GUARD[:1] or read_exact(master, 3) != GUARD[1:]:
            continue
        size, cmd, address = struct.unpack("<IBI", read_exact(master, 9))
        payload = read_exact(master, size - 4)
        print("command %02x address %08x payload %d bytes" % (cmd, address, len(payload)), flush=True)
        answer = 0x52
        if cmd == 0xA0:
            base, image = address, bytearray(b"\xff" * struct.unpack("<I", payload)[0])
            answer = 0x50
        elif cmd == 0xA1 and image is not None:
            image[address - base:address - base + len(payload)] = payload
            answer = 0x50
        elif cmd == 0xA2 and image is not None:
            answer = 0x53 if zlib.crc32(image) ^ 0xFFFFFFFF == address else 0x54
        elif cmd == 0xA3 and len(payload) == 16:
            if image is not None:
                with open(output, "wb") as f:
                    f.write(image)
                print("image of %d bytes written to %s" % (len(image), output), flush=True)
            answer = 0x50
        os.write(master, bytes([answer]))


if __name__ == "__main__":
    link, output = sys.argv[1:3]
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("bootloader on", link, "->", os.ttyname(slave), flush=True)
    try:
        serve(master, output)
    finally:
        os.remove(link)
