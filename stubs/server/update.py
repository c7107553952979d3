"""Stand-in for the Bradania update server's app-update manifest (a module of the stub server, see server.py).

Not the real service: it publishes no release of its own. GET /api/app-update answers in the manifest shape
app/AppUpdateChecker.kt reads, an AppUpdateInfo under the asking client's release platform name, computed from
the request's X-Bradania-Client header (ClientInfo.header, e.g. "check-linux/1.0.0 (1)"): the latest version
and build are the client's own and there is no floor, so no update is offered. No mainland own-key config is
published. A request without a readable client header gets an empty manifest.
"""
import re

CLIENT = re.compile(r"(?P<platform>[^/\s]+)/(?P<version>\d+(?:\.\d+)*) \((?P<build>\d+)\)")


def manifest(request, match):
    client = CLIENT.fullmatch((request.headers.get("X-Bradania-Client") or "").strip())
    if not client:
        return 200, {}, {}
    return 200, {}, {
        client.group("platform"): {
            "latestVersion": client.group("version"),
            "latestBuild": int(client.group("build")),
        },
    }


ROUTES = [
    ("GET", r"/api/app-update", manifest),
]
