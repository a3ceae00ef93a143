#!/usr/bin/env python3
"""Stand-in for the office server (the real one can't be had here): serves the device API that the
app's Api class calls, the logo, document files and a plain /driver page, from seed.json and files/.

Usage: python3 stubs/office.py PORT
Every /api/device/ call needs "Authorization: Bearer <token>" with a token listed in seed.json.
What the devices send is kept in memory; GET /office/received shows it.
"""
import datetime, json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "seed.json")) as f:
    SEED = json.load(f)
LOCK = threading.Lock()
RECEIVED = {"points": [], "events": [], "sessions": [], "actions": []}
SETTLED = set()
RUN = SEED["run"]  # the open run; None once ended or abandoned


def apply_action(a):
    global RUN
    if RUN is None or a.get("route_id") != RUN["route_id"]:
        return
    if a.get("kind") == "stop_done":
        for s in RUN["stops"]:
            if s["id"] == a.get("stop_id"):
                s["status"] = "done"
        RUN["untouched"] = False
    elif a.get("kind") in ("end_run", "abandon_run"):
        RUN = None


class Office(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def file(self, name, ctype):
        with open(os.path.join(HERE, "files", name), "rb") as f:
            self.send(200, f.read(), ctype)

    def device(self):
        auth = self.headers.get("Authorization", "")
        return SEED["devices"].get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/logo.png":
            return self.file(SEED["logo"], "image/png")
        if path == "/driver":
            return self.send(200, b"<html><body><h1>Driver</h1><p><a href='/driver/documents'>Documents</a></p>"
                             b"<p><a href='https://example.com/'>Weather</a></p></body></html>", "text/html")
        if path == "/office/received":
            with LOCK:
                return self.send(200, RECEIVED)
        if not path.startswith("/api/device/"):
            return self.send(404, {"error": "not found"})
        dev = self.device()
        if dev is None:
            return self.send(401, {"error": "Token not accepted"})
        what = path[len("/api/device/"):]
        if what == "me":
            with LOCK:
                return self.send(200, {"laundry": SEED["laundry"], "vehicle": dev["vehicle"], "run": RUN,
                                       "customers": SEED["customers"],
                                       "logo": "http://%s/logo.png" % self.headers.get("Host")})
        if what == "people":
            return self.send(200, SEED["people"])
        if what == "ping":
            return self.send(200, {"ok": True})
        today = datetime.date.today().isoformat()
        docs = {d["id"]: d for d in SEED["documents"]}
        if what == "documents":
            return self.send(200, [{"id": d["id"], "title": d["title"], "content_type": d["content_type"],
                                    "size": os.path.getsize(os.path.join(HERE, "files", d["file"])),
                                    "expires_on": d["expires_on"], "expired": d["expires_on"] < today}
                                   for d in docs.values()])
        if what.startswith("documents/") and what[10:].isdigit() and int(what[10:]) in docs:
            d = docs[int(what[10:])]
            return self.file(d["file"], d["content_type"])
        self.send(404, {"error": "not found"})

    def do_POST(self):
        what = self.path.split("?")[0][len("/api/device/"):]
        if not self.path.startswith("/api/device/") or what not in RECEIVED:
            return self.send(404, {"error": "not found"})
        if self.device() is None:
            return self.send(401, {"error": "Token not accepted"})
        try:
            items = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))[what]
        except (ValueError, KeyError):
            return self.send(400, {"error": "bad request"})
        settled = []
        with LOCK:
            for item in items:
                cid = item.get("client_id")
                if cid in SETTLED:  # a retried send is settled again but kept once
                    settled.append(cid)
                    continue
                RECEIVED[what].append(item)
                if what == "actions":
                    apply_action(item)
                if cid:
                    SETTLED.add(cid)
                    settled.append(cid)
        self.send(200, {"settled": settled})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Office)
    print("office stand-in on port", server.server_port, flush=True)
    server.serve_forever()
