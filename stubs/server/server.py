#!/usr/bin/env python3
"""Stand-in for the outside services Bradania Check talks to: one small local HTTP server.

It serves, on this machine only, what the program would otherwise ask of the Bradania account, store and update
server, the AI provider's API and the catalogue lookups. Each service lives in a module beside this file that
exposes ROUTES, a list of (method, path regex, handler); a handler takes (request, match) and returns
(status, headers dict, body bytes or a JSON-able value). Nothing here is the real service: it answers what the
program's callers need, computed from the request.

Usage: python3 server.py [--port N]   (0 picks a free port; the chosen port is printed as "port N")
"""
import argparse
import importlib
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

MODULES = ["account", "provider", "catalogue", "update"]


class Request:
    def __init__(self, handler, body):
        self.method = handler.command
        self.path = handler.path.split("?", 1)[0]
        self.query = handler.path.split("?", 1)[1] if "?" in handler.path else ""
        self.headers = handler.headers
        self.body = body

    def json(self):
        return json.loads(self.body.decode("utf-8") or "null")


def load_routes():
    routes = []
    for name in MODULES:
        if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), name + ".py")):
            module = importlib.import_module(name)
            routes += [(m, re.compile(p), h) for m, p, h in module.ROUTES]
    return routes


ROUTES = load_routes()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        request = Request(self, self.rfile.read(length) if length else b"")
        for method, pattern, handler in ROUTES:
            match = pattern.fullmatch(request.path)
            if method == self.command and match:
                status, headers, body = handler(request, match)
                break
        else:
            status, headers, body = 404, {}, {"error": "not_found"}
        if not isinstance(body, (bytes, bytearray)):
            body = json.dumps(body).encode("utf-8")
            headers = {"Content-Type": "application/json", **headers}
        self.send_response(status)
        for key, value in headers.items():
            self.send_header(key, str(value))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("stub-server: " + (fmt % args) + "\n")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=int(os.environ.get("BRADANIA_STUB_PORT", "8765")))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
