"""Stand-in for the Bradania account and store server (a module of the stub server, see server.py).

A plain stand-in for a billing and sign-in service, not the real one. E-mail sign-in works: a requested code is
not mailed but written to this server's log (stderr), and also into BRADANIA_STUB_MAILBOX/<address> when that
variable names a folder. Everything a purchase could grant stays refused: the entitlement is never Pro and carries
no licence (this server holds no signing key and can mint none), family checks answer not eligible and family
codes are not issued (403). A checkout opens: its URL is a page on this server (over https when server.py has a
certificate, as the program opens https addresses only) that says it is a stand-in and charges nothing, and the
payment never arrives, so the program waits until it stops waiting. Sign-out and account deletion succeed.
State lives in memory for the life of the process.
"""
import html
import os
import re
import secrets
import sys
import threading
import time
from datetime import datetime, timezone

CODE_LIFETIME = 15 * 60
ADDRESS = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s.]+")

lock = threading.Lock()
codes = {}      # address -> (code, expires at)
users = {}      # address -> user id
sessions = {}   # token -> address
checkouts = {}  # checkout id -> address


def error(status, code, reason=None):
    body = {"error": code}
    if reason:
        body["reason"] = reason
    return status, {}, body


def body_of(request):
    try:
        value = request.json()
    except ValueError:
        return None
    return value if isinstance(value, dict) else None


def log(text):
    sys.stderr.write("stub-server: account: " + text + "\n")
    sys.stderr.flush()


def session_of(request):
    """The signed-in address of the request's bearer token, or None."""
    auth = request.headers.get("Authorization") or ""
    if not auth.startswith("Bearer "):
        return None
    with lock:
        return sessions.get(auth[len("Bearer "):])


def request_code(request, match):
    body = body_of(request) or {}
    address = str(body.get("email") or "").strip()
    if not ADDRESS.fullmatch(address):
        return error(400, "invalid_email")
    code = "%06d" % secrets.randbelow(1000000)
    with lock:
        codes[address.lower()] = (code, time.time() + CODE_LIFETIME)
    log("sign-in code for %s: %s" % (address, code))
    mailbox = os.environ.get("BRADANIA_STUB_MAILBOX")
    if mailbox:
        os.makedirs(mailbox, exist_ok=True)
        with open(os.path.join(mailbox, address.lower()), "w", encoding="utf-8") as mail:
            mail.write(code + "\n")
    return 204, {}, b""


def sign_in(request, match):
    body = body_of(request) or {}
    address = str(body.get("email") or "").strip()
    key = address.lower()
    with lock:
        kept = codes.get(key)
        if kept is None or kept[1] < time.time() or not secrets.compare_digest(kept[0], str(body.get("code") or "")):
            return error(401, "code_invalid")
        del codes[key]
        user = users.setdefault(key, "u-" + secrets.token_hex(8))
        token = secrets.token_urlsafe(24)
        sessions[token] = key
    return 200, {}, {"token": token, "userId": user, "email": address}


def signed_in(handler):
    """Refuses a request without a live session with 401; hands the handler the session's address otherwise."""
    def handle(request, match):
        address = session_of(request)
        if address is None:
            return error(401, "session_expired")
        return handler(request, address)
    return handle


@signed_in
def entitlement(request, address):
    with lock:
        user = users[address]
    now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    return 200, {}, {"userId": user, "serverTime": now, "proOwned": False, "proSource": None, "licence": None}


def family_check(request, match):
    auth = request.headers.get("Authorization")
    if auth and session_of(request) is None:
        return error(401, "session_expired")
    body = body_of(request) or {}
    if body.get("code"):
        reason = "code_invalid"
    elif body.get("deviceProof"):
        reason = "proof_invalid"
    else:
        reason = "no_family_purchase"
    return 200, {}, {"eligible": False, "reason": reason}


@signed_in
def checkout(request, address):
    transaction = "stub-" + secrets.token_hex(8)
    with lock:
        checkouts[transaction] = address
    tls = os.environ.get("BRADANIA_STUB_TLS_PORT")
    host = "127.0.0.1:" + tls if tls else request.headers.get("Host")
    url = "%s://%s/checkout/%s" % ("https" if tls else "http", host, transaction)
    log("checkout %s for %s: %s" % (transaction, address, url))
    return 200, {}, {"url": url, "transactionId": transaction}


def checkout_page(request, match):
    with lock:
        address = checkouts.get(match.group(1))
    if address is None:
        return 404, {"Content-Type": "text/html; charset=utf-8"}, b"<!doctype html><p>No such checkout.</p>\n"
    page = ("<!doctype html><meta charset=\"utf-8\"><title>Stand-in checkout</title>"
            "<h1>Stand-in checkout</h1><p>Checkout %s for %s, served by the local stand-in server. Nothing is "
            "charged here and the payment never arrives: the account stays without Pro. Go back to the program "
            "and choose \"Stop waiting\".</p>\n" % (html.escape(match.group(1)), html.escape(address)))
    return 200, {"Content-Type": "text/html; charset=utf-8"}, page.encode("utf-8")


@signed_in
def family_code(request, address):
    return error(403, "no_family_purchase")


def sign_out(request, match):
    auth = request.headers.get("Authorization") or ""
    with lock:
        sessions.pop(auth[len("Bearer "):], None)
    return 204, {}, b""


@signed_in
def delete_account(request, address):
    with lock:
        users.pop(address, None)
        for token in [t for t, a in sessions.items() if a == address]:
            del sessions[token]
    return 204, {}, b""


ROUTES = [
    ("POST", r"/api/account/sign-in/code", request_code),
    ("POST", r"/api/account/sign-in", sign_in),
    ("GET", r"/api/account/entitlement", entitlement),
    ("POST", r"/api/account/sign-out", sign_out),
    ("DELETE", r"/api/account", delete_account),
    ("POST", r"/api/family/check", family_check),
    ("POST", r"/api/family/code", family_code),
    ("POST", r"/api/checkout", checkout),
    ("POST", r"/api/checkout/upgrade", checkout),
    ("GET", r"/checkout/([\w-]+)", checkout_page),
]
