#!/usr/bin/env python3
"""Stand-in for the app's web server, which can't be had here: it serves GET /Message/AppPushPoll,
the one endpoint PushPollService polls, on 127.0.0.1.

Usage: python3 stubs/poll_server.py PORT DATA.json

The data file is read again for each request, so what is added to it while the app runs shows up:
  {"cookie": "...", "items": [...], "groupItems": [...], "notifications": [...], "pendingCalls": [...]}
A request whose Cookie header is not the file's cookie gets 401, or, where the file names a "login" page
(as "/Account/Login"), a 302 redirect to that page, which answers with HTML.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def after_cursor(entries, cursor, take):
    """A cursor of 0 reports the newest id and no entries; otherwise the entries after the cursor,
    oldest first, at most take, with the last one returned (the cursor when there is none)."""
    ids = [e["id"] for e in entries]
    if cursor == 0:
        return [], max(ids, default=0)
    newer = sorted((e for e in entries if e["id"] > cursor), key=lambda e: e["id"])[:take]
    return newer, newer[-1]["id"] if newer else cursor


def poll(data, query):
    def num(name, default):
        try:
            return int(query.get(name, [default])[0])
        except ValueError:
            return default
    take = num("take", 20)
    items, last_id = after_cursor(data.get("items", []), num("after", 0), take)
    group_items, last_group_id = after_cursor(data.get("groupItems", []), num("afterGroup", 0), take)
    # the newest take notifications: the client filters them by its own cursor
    notifications = sorted(data.get("notifications", []), key=lambda n: n["id"])[-take:] if take > 0 else []
    return {"ok": True, "lastId": last_id, "lastGroupId": last_group_id, "items": items,
            "notifications": notifications, "groupItems": group_items,
            "pendingCalls": data.get("pendingCalls", [])}


def handler_for(data_file):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            with open(data_file, encoding="utf-8") as f:
                data = json.load(f)
            if url.path == data.get("login"):
                return self.answer(200, "<html><body>login</body></html>", "text/html")
            if url.path != "/Message/AppPushPoll":
                return self.answer(404, {"ok": False})
            if self.headers.get("Cookie") != data.get("cookie"):
                if data.get("login"):
                    self.send_response(302)
                    self.send_header("Location", data["login"])
                    self.send_header("Content-Length", "0")
                    return self.end_headers()
                return self.answer(401, {"ok": False})
            self.answer(200, poll(data, parse_qs(url.query)))

        def answer(self, code, body, kind="application/json"):
            raw = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", kind + "; charset=utf-8")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

    return Handler


if __name__ == "__main__":
    port, data_file = int(sys.argv[1]), sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", port), handler_for(data_file))
    print(f"poll server on http://127.0.0.1:{server.server_port} serving {data_file}", flush=True)
    server.serve_forever()
