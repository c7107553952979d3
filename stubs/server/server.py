#!/usr/bin/env python3
"""Stand-in for the outside services Bradania Check talks to: one small local HTTP server.

It serves, on this machine only, what the program would otherwise ask of the Bradania account, store and update
server, the AI provider's API and the catalogue lookups. Each service lives in a module beside this file that
exposes ROUTES, a list of (method, path regex, handler); a handler takes (request, match) and returns
(status, headers dict, body bytes or a JSON-able value; or, for a large body, a generator of byte slices, whose
handler sets Content-Length). Nothing here is the real service: it answers what the program's callers need,
computed from the request.

Usage: python3 server.py [--port N]   (0 picks a free port; the chosen port is printed as "port N")
"""
import argparse
import importlib
import inspect
import json
import os
import re
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

MODULES = ["account", "provider", "catalogue", "update", "models"]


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
        streamed = inspect.isgenerator(body)
        if not streamed and not isinstance(body, (bytes, bytearray)):
            body = json.dumps(body).encode("utf-8")
            headers = {"Content-Type": "application/json", **headers}
        self.send_response(status)
        for key, value in headers.items():
            self.send_header(key, str(value))
        if not streamed:
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            try:
                for chunk in body if streamed else [body]:
                    self.wfile.write(chunk)
            except (BrokenPipeError, ConnectionResetError):
                self.close_connection = True  # the client stopped reading, e.g. a cancelled download

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("stub-server: " + (fmt % args) + "\n")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=int(os.environ.get("BRADANIA_STUB_PORT", "8765")))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    # With a certificate (BRADANIA_STUB_TLS_CERT, a PEM holding its key too) the same routes are also served over
    # https on a second free port, for the addresses the program opens in a browser (it opens https ones only).
    cert = os.environ.get("BRADANIA_STUB_TLS_CERT")
    if cert:
        tls = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert)
        tls.socket = context.wrap_socket(tls.socket, server_side=True)
        os.environ["BRADANIA_STUB_TLS_PORT"] = str(tls.server_address[1])
        print("https port %d" % tls.server_address[1], flush=True)
        threading.Thread(target=tls.serve_forever, daemon=True).start()
    server.serve_forever()


if __name__ == "__main__":
    main()
