"""Stand-in for the catalogue lookups the checking core asks the app to make.

The core sends GET <BRADANIA_CHECK_CATALOGUE_URL>/works/<doi> for a reference with a DOI, and
GET <BRADANIA_CHECK_CATALOGUE_URL>/works?query.bibliographic=<title>&rows=1 for one without; with
this server that address is http://127.0.0.1:<port>/catalogue. It answers from the made-up works in
works.json beside this file (title, authors, year, journal, DOI, and for some an update notice:
a retraction, correction or expression of concern with its date and DOI), in the shapes of
Crossref's work and work-list messages; a notice is listed as the work's `updated-by`. A DOI not in
the file is not found (404); a query gets the works sharing the most words with it, best first.
"""
import json
import os
import re
from urllib.parse import parse_qs, unquote

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "works.json"), encoding="utf-8") as f:
    WORKS = json.load(f)


def parts(date):
    return [[int(p) for p in date.split("-")]]


def message(w):
    m = {
        "DOI": w["DOI"],
        "prefix": w["DOI"].split("/", 1)[0],
        "title": [w["title"]],
        "author": w["authors"],
        "issued": {"date-parts": [[w["year"]]]},
        "container-title": [w["journal"]],
    }
    notice = w.get("notice")
    if notice:
        m["updated-by"] = [{
            "type": notice["type"],
            "label": notice["type"].replace("_", " ").capitalize(),
            "DOI": notice["DOI"],
            "updated": {"date-parts": parts(notice["date"])},
            "source": "publisher",
        }]
    return m


def work(request, match):
    doi = unquote(match.group("doi")).strip().lower()
    for w in WORKS:
        if w["DOI"].lower() == doi:
            return 200, {}, {"status": "ok", "message-type": "work", "message": message(w)}
    return 404, {}, {"status": "error", "message-type": "exception", "message": "Resource not found."}


def words(text):
    return set(re.findall(r"\w+", text.lower()))


def search(request, match):
    query = parse_qs(request.query)
    want = words(query.get("query.bibliographic", [""])[0])
    rows = int((query.get("rows") or ["20"])[0])
    scored = []
    for w in WORKS:
        text = " ".join([w["title"], w["journal"], str(w["year"])] + [a["family"] for a in w["authors"]])
        score = len(want & words(text))
        if score:
            scored.append((score, w))
    scored.sort(key=lambda s: -s[0])
    items = [dict(message(w), score=score) for score, w in scored[:rows]]
    return 200, {}, {
        "status": "ok",
        "message-type": "work-list",
        "message": {"total-results": len(scored), "items-per-page": rows, "items": items},
    }


ROUTES = [
    ("GET", r"/catalogue/works/(?P<doi>.+)", work),
    ("GET", r"/catalogue/works", search),
]
