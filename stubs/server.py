#!/usr/bin/env python3
"""STAND-IN for the media service (https://media-service.example/) and the update host
(https://updates.example/), which can't be reached here. One TLS server on 127.0.0.1:443 answers
for both names (told apart by the Host header); the app's JVM reaches it through the hosts file and
trust store in this folder. It works from data.json: companies with their 6-digit codes and
playlists. Registered devices and usage records are kept in memory while it runs.

Media: each playlist item with "seconds" has a WAV file of that length, made here and served at
its url's path and at its 720p_files/ variant; an item without "seconds" has no file (404).
The update host serves the files under updates/.
Usage: sudo python3 stubs/server.py   (binding port 443 needs root)"""
import io
import json
import math
import os
import ssl
import threading
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json")) as data_file:
    COMPANIES = json.load(data_file)["companies"]
devices = {}  # device name -> the device record, with the company's id
usage_records = []
lock = threading.Lock()


def playlist_items(company):
    yield from company["items"]
    for schedule in company["schedules"]:
        yield from schedule["items"]


def media_seconds(path):
    """The length of the media file at this path, or None when the data names no such file."""
    for company in COMPANIES:
        for item in playlist_items(company):
            item_path = urlsplit(item["url"].strip()).path
            folder, _, name = item_path.rpartition("/")
            if "seconds" in item and path in (item_path, f"{folder}/720p_files/{name}"):
                return item["seconds"]
    return None


def wav(seconds):
    """A quiet 440 Hz tone: 8 kHz, mono, 16-bit PCM."""
    buffer = io.BytesIO()
    with wave.open(buffer, "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(2)
        out.setframerate(8000)
        out.writeframes(b"".join(int(3000 * math.sin(2 * math.pi * 440 * i / 8000)).to_bytes(2, "little", signed=True)
                                 for i in range(int(seconds * 8000))))
    return buffer.getvalue()


def public_device(device):
    return {key: device[key] for key in ("id", "name", "display_name", "type", "status")}


def public_company(company):
    return {key: company[key] for key in ("id", "name", "company_code")}


def public_item(item):
    return {key: item.get(key) for key in ("url", "media_name", "campaign_name")}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_json(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def do_GET(self):
        url = urlsplit(self.path)
        path = unquote(url.path)
        if self.headers.get("Host", "").split(":")[0] == "updates.example":
            file = os.path.normpath(os.path.join(HERE, "updates", path.lstrip("/")))
            if not file.startswith(os.path.join(HERE, "updates")) or not os.path.isfile(file):
                return self.reply(404, {"message": "Not found."})
            with open(file, "rb") as content:
                kind = "application/json" if file.endswith(".json") else "application/vnd.android.package-archive"
                return self.reply(200, content.read(), kind)
        if path.startswith("/api/devices/"):
            with lock:
                device = devices.get(path[len("/api/devices/"):])
            if device is None:
                return self.reply(404, {"message": "Device not found."})
            return self.reply(200, {"device": public_device(device)})
        if path == "/api/playlist":
            query = parse_qs(url.query)
            with lock:
                device = devices.get(query.get("device_id", [""])[0])
            if device is None:
                return self.reply(404, {"message": "Device is not registered."})
            company = next(c for c in COMPANIES if c["id"] == device["company_id"])
            active_only = query.get("active_only", ["0"])[0] == "1"

            def chosen(items):
                return [public_item(i) for i in items if not active_only or i.get("active", True)]
            items = chosen(company["items"])
            schedules = [{"items": chosen(s["items"])} for s in company["schedules"]]
            count = len(items) + sum(len(s["items"]) for s in schedules)
            return self.reply(200, {"count": count, "items": items, "override_schedule_active": False,
                                    "schedules": schedules})
        seconds = media_seconds(path)
        if seconds is None:
            return self.reply(404, {"message": "Media not found."})
        return self.reply(200, wav(seconds), "audio/wav")

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_json()
        if path == "/api/devices/register":
            company = next((c for c in COMPANIES if c["company_code"] == body.get("company_code")), None)
            if company is None:
                return self.reply(422, {"message": f"No company uses the code {body.get('company_code')}."})
            with lock:
                known = devices.get(body.get("name"))
                device = {"id": known["id"] if known else len(devices) + 1, "name": body.get("name"),
                          "display_name": body.get("display_name"), "type": body.get("type"),
                          "status": "active", "company_id": company["id"]}
                devices[device["name"]] = device
            print(f"registered {device['name']} ({device['display_name']}) with {company['name']}", flush=True)
            return self.reply(201, {"message": "Device registered.", "device": public_device(device),
                                    "company": public_company(company)})
        if path == "/api/track-usage":
            with lock:
                record = {"id": len(usage_records) + 1, "video": body.get("video"), "device": body.get("device"),
                          "seconds": body.get("duration_seconds")}
                usage_records.append(record)
            print("usage #{id}: video={video} device={device} seconds={seconds}".format(**record), flush=True)
            return self.reply(201, {"message": "Usage recorded.", "id": record["id"]})
        return self.reply(404, {"message": "Not found."})


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "tls", "server.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in media service and update host on https://127.0.0.1:443", flush=True)
    server.serve_forever()
