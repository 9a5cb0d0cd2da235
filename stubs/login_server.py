#!/usr/bin/env python3
"""Stand-in for the remote login server that the Login tab talks to (LoginController).

Usage: login_server.py PORT USER:PASSWORD [USER:PASSWORD ...]

Listens on loopback. Each client sends one line "<username> <sha256-hex of password>"; the answer
is "OK" when the hash is the SHA-256 of that user's password, "DENIED" otherwise. The connection
stays open until the client closes it (log out). Each login and logout is printed.
"""
import hashlib
import socketserver
import sys

accounts = {}


class Login(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline().decode("utf-8").strip()
        user, _, hashed = line.partition(" ")
        password = accounts.get(user)
        if password is not None and hashlib.sha256(password.encode("utf-8")).hexdigest() == hashed:
            self.wfile.write(b"OK\n")
            print("login:", user, flush=True)
            self.rfile.read()  # until the client closes the connection
            print("logout:", user, flush=True)
        else:
            self.wfile.write(b"DENIED\n")
            print("denied:", user, flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1])
    for account in sys.argv[2:]:
        user, _, password = account.partition(":")
        accounts[user] = password
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    with socketserver.ThreadingTCPServer(("127.0.0.1", port), Login) as server:
        print("login server on 127.0.0.1:%d" % port, flush=True)
        server.serve_forever()
