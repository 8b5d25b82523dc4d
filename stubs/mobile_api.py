#!/usr/bin/env python3
"""Stand-in for the app's mobile API server (plMobileAPIEndpoint), which can't be had here.

Serves the endpoints of Networking/Endpoints.kt under /mobile-api/v1/ from data.json beside this
file, as JSON with the field names of Model/Poem.kt and Model/Author.kt. Python 3's standard
library only.

    python3 stubs/mobile_api.py PORT     # listens on 127.0.0.1:PORT
"""
import io
import json
import os
import re
import sys
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PREFIX = "/mobile-api/v1/"
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
AUTHORS = {a["id"]: a for a in DATA["authors"]}
POEMS = {p["id"]: p for p in DATA["poems"]}


def poem_json(poem, with_lyrics):
    author = AUTHORS[poem["authorId"]]
    out = {"id": poem["id"], "title": poem["title"],
           "author": {"id": author["id"], "name": author["name"]},
           "hasAudio": poem["hasAudio"], "isLiked": poem["isLiked"]}
    if with_lyrics:
        out["lyrics"] = poem["lyrics"]
    return out


def silence_wav(seconds=3, rate=8000):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(b"\x80" * (seconds * rate))
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        path = url.path[len(PREFIX):] if url.path.startswith(PREFIX) else None
        match = re.fullmatch(r"(poems|authors)/(\d+)/(data|file)", path or "")
        if path == "poems/search":
            text = parse_qs(url.query).get("searchChar", [""])[0].lower()
            found = [poem_json(p, False) for p in POEMS.values()
                     if text in p["title"].lower() or text in AUTHORS[p["authorId"]]["name"].lower()]
            return self.send(200, found)
        if path == "images/portrait.png":
            with open(os.path.join(HERE, "portrait.png"), "rb") as f:
                return self.send(200, f.read(), "image/png")
        if match:
            kind, ident, what = match.group(1), int(match.group(2)), match.group(3)
            if kind == "poems" and ident in POEMS:
                poem = POEMS[ident]
                if what == "data":
                    return self.send(200, poem_json(poem, True))
                if poem["hasAudio"]:
                    return self.send(200, silence_wav(), "audio/wav")
            if kind == "authors" and what == "data" and ident in AUTHORS:
                author = dict(AUTHORS[ident])
                author["imagePath"] = "http://%s%simages/portrait.png" % (self.headers["Host"], PREFIX)
                author["poems"] = [poem_json(p, False) for p in POEMS.values() if p["authorId"] == ident]
                return self.send(200, author)
        self.send(404, {"error": "not found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
