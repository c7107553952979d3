"""Stand-in for the host the judging model is downloaded from (a module of the stub server, see server.py).

Not the real host and no weights of its own: it serves the files of one folder, BRADANIA_STUB_MODEL_DIR (by
default target/stub-models), under /models/<file name>, the paths llama/JudgeModelDownload.kt asks for below
BRADANIA_CHECK_MODEL_URL. GET and HEAD honour a Range of "bytes=N-" or "bytes=N-M" with 206 and Content-Range, and
a file is sent in slices, never read whole. /models/SHA256SUMS.txt is that folder's own SHA256SUMS.txt when it
holds one, else computed from the files it holds ("<sha256>  <name>" a line); with no files it is a 404, like
any file that is not there.
"""
import hashlib
import os
import re

ROOT = os.environ.get("BRADANIA_STUB_MODEL_DIR") or os.path.join(
    os.path.dirname(os.path.abspath(__file__)), "..", "..", "target", "stub-models")
SUMS = "SHA256SUMS.txt"
SLICE = 1 << 16
RANGE = re.compile(r"bytes=(\d+)-(\d*)")

digests = {}  # (path, size, modified) -> hex SHA-256, so a file is hashed once until it changes


def path_of(name):
    path = os.path.join(ROOT, name)
    return path if not name.startswith(".") and os.path.isfile(path) else None


def digest(path):
    stat = os.stat(path)
    key = (path, stat.st_size, stat.st_mtime_ns)
    if key not in digests:
        sha = hashlib.sha256()
        with open(path, "rb") as source:
            for piece in iter(lambda: source.read(1 << 20), b""):
                sha.update(piece)
        digests[key] = sha.hexdigest()
    return digests[key]


def sums(request, match):
    if path_of(SUMS):
        return send(request, SUMS)
    names = sorted(name for name in (os.listdir(ROOT) if os.path.isdir(ROOT) else []) if path_of(name))
    if not names:
        return 404, {}, {"error": "not_found"}
    text = "".join("%s  %s\n" % (digest(path_of(name)), name) for name in names)
    return 200, {"Content-Type": "text/plain; charset=utf-8"}, text.encode("utf-8")


def slices(path, start, length):
    with open(path, "rb") as source:
        source.seek(start)
        while length > 0:
            piece = source.read(min(SLICE, length))
            if not piece:
                break
            length -= len(piece)
            yield piece


def send(request, name):
    path = path_of(name)
    if path is None:
        return 404, {}, {"error": "not_found"}
    size = os.path.getsize(path)
    start, end, status = 0, size - 1, 200
    headers = {"Content-Type": "application/octet-stream", "Accept-Ranges": "bytes"}
    asked = RANGE.fullmatch((request.headers.get("Range") or "").strip())
    if asked:
        start, status = int(asked.group(1)), 206
        end = min(int(asked.group(2)), size - 1) if asked.group(2) else size - 1
        if start > end:
            return 416, {"Content-Range": "bytes */%d" % size}, b""
        headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    headers["Content-Length"] = end - start + 1
    return status, headers, slices(path, start, end - start + 1)


def model(request, match):
    return send(request, match.group(1))


ROUTES = [
    ("GET", r"/models/" + re.escape(SUMS), sums),
    ("HEAD", r"/models/" + re.escape(SUMS), sums),
    ("GET", r"/models/([^/]+)", model),
    ("HEAD", r"/models/([^/]+)", model),
]
