"""Stand-in for the catalogue (DOI) lookups the checking core asks the app to make.

The core sends GET <BRADANIA_CHECK_CATALOGUE_URL>/works/<doi>; with this server that address is
http://127.0.0.1:<port>/catalogue. The answer has the shape of a Crossref work message, computed
from the request alone: a DOI of valid syntax (10.<registrant>/<suffix>) is answered as a work
carrying that DOI and its prefix; anything else is not found. No titles, authors or notices
are invented, so the core reports such a reference as found without metadata to compare.
"""
import re
from urllib.parse import unquote

DOI = re.compile(r"10\.\d{4,9}/\S+")


def work(request, match):
    doi = unquote(match.group("doi")).strip()
    if not DOI.fullmatch(doi):
        return 404, {}, {"status": "error", "message-type": "exception", "message": "Resource not found."}
    prefix = doi.split("/", 1)[0]
    return 200, {}, {
        "status": "ok",
        "message-type": "work",
        "message": {"DOI": doi.lower(), "prefix": prefix},
    }


ROUTES = [
    ("GET", r"/catalogue/works/(?P<doi>.+)", work),
]
