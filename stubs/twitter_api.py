#!/usr/bin/env python3
"""Stand-in for Twitter's API (not Twitter): the OAuth 1.0a PIN flow, statuses/update and
statuses/user_timeline, with state in memory. Every request is printed on one line.
Usage: python3 stubs/twitter_api.py --port 8099 --app KEY=SECRET [--app KEY=SECRET ...]"""
import argparse
import base64
import hashlib
import hmac
import itertools
import json
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlencode, urlsplit

APPS = {}
REQUEST_TOKENS = {}  # token -> {secret, consumer, pin, user}; user is a number, screen name "user<number>"
ACCESS_TOKENS = {}  # token -> {secret, consumer, user}
STATUSES = {}  # user number -> [status, ...], newest first
USER_NUMBERS = itertools.count(1)
STATUS_IDS = itertools.count(1)
UNAUTHORIZED = {"errors": [{"code": 32, "message": "Could not authenticate you."}]}
NOT_FOUND = {"errors": [{"code": 34, "message": "Sorry, that page does not exist."}]}


def enc(text):
    return quote(text, safe="-._~")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, form, *args):
        print(self.address_string(), form % args, flush=True)

    def answer(self, status, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def signed(self, tokens):
        """Checks the OAuth 1.0a HMAC-SHA1 signature; returns (params, token entry or None, valid)."""
        url = urlsplit(self.path)
        params = parse_qsl(url.query, keep_blank_values=True)
        if self.command == "POST":
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
            params += parse_qsl(body, keep_blank_values=True)
        header = self.headers.get("Authorization", "")
        for part in header[len("OAuth "):].split(",") if header.startswith("OAuth ") else []:
            name, _, value = part.strip().partition("=")
            if name.startswith("oauth_"):
                params.append((unquote(name), unquote(value.strip('"'))))
        given = dict(params)
        signature = given.pop("oauth_signature", None)
        consumer, token = given.get("oauth_consumer_key"), given.get("oauth_token")
        entry = tokens.get(token) if tokens is not None else None
        if consumer not in APPS or (tokens is not None and (entry is None or entry["consumer"] != consumer)):
            return given, None, False
        pairs = sorted((enc(k), enc(v)) for k, v in params if k != "oauth_signature")
        base = "&".join([self.command, enc("http://" + self.headers["Host"] + url.path),
                         enc("&".join(k + "=" + v for k, v in pairs))])
        key = enc(APPS[consumer]) + "&" + (enc(entry["secret"]) if entry else "")
        expected = base64.b64encode(hmac.new(key.encode(), base.encode(), hashlib.sha1).digest()).decode()
        return given, entry, signature is not None and hmac.compare_digest(signature, expected)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path in ("/oauth/authorize", "/oauth/authenticate"):
            entry = REQUEST_TOKENS.get(dict(parse_qsl(url.query)).get("oauth_token"))
            if entry is None:
                return self.answer(404, "Unknown request token", "text/plain")
            entry["user"] = next(USER_NUMBERS)
            entry["pin"] = "%07d" % secrets.randbelow(10 ** 7)
            return self.answer(200, entry["pin"], "text/plain")
        if url.path == "/1.1/statuses/user_timeline.json":
            given, entry, valid = self.signed(ACCESS_TOKENS)
            if not valid:
                return self.answer(401, UNAUTHORIZED)
            return self.answer(200, STATUSES.get(entry["user"], []))
        self.answer(404, NOT_FOUND)

    def do_POST(self):
        path = urlsplit(self.path).path
        if path == "/oauth/request_token":
            given, entry, valid = self.signed(None)
            if not valid:
                return self.answer(401, UNAUTHORIZED)
            token, secret = secrets.token_hex(16), secrets.token_hex(20)
            REQUEST_TOKENS[token] = {"secret": secret, "consumer": given["oauth_consumer_key"], "pin": None}
            return self.answer(200, urlencode({"oauth_token": token, "oauth_token_secret": secret,
                                               "oauth_callback_confirmed": "true"}), "text/plain")
        if path == "/oauth/access_token":
            given, entry, valid = self.signed(REQUEST_TOKENS)
            if not valid or entry["pin"] is None or given.get("oauth_verifier") != entry["pin"]:
                return self.answer(401, UNAUTHORIZED)
            del REQUEST_TOKENS[given["oauth_token"]]
            token, secret = secrets.token_hex(16), secrets.token_hex(20)
            ACCESS_TOKENS[token] = {"secret": secret, "consumer": entry["consumer"], "user": entry["user"]}
            return self.answer(200, urlencode({"oauth_token": token, "oauth_token_secret": secret,
                                               "user_id": entry["user"], "screen_name": "user%d" % entry["user"]}),
                               "text/plain")
        if path == "/1.1/statuses/update.json":
            given, entry, valid = self.signed(ACCESS_TOKENS)
            if not valid:
                return self.answer(401, UNAUTHORIZED)
            user, number, name = entry["user"], next(STATUS_IDS), "user%d" % entry["user"]
            status = {"id": number, "id_str": str(number), "text": given.get("status", ""),
                      "created_at": time.strftime("%a %b %d %H:%M:%S +0000 %Y", time.gmtime()),
                      "user": {"id": user, "id_str": str(user), "screen_name": name, "name": name}}
            STATUSES.setdefault(user, []).insert(0, status)
            print("tweet by %s: %s" % (name, status["text"]), flush=True)
            return self.answer(200, status)
        self.answer(404, NOT_FOUND)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8099)
    parser.add_argument("--app", action="append", default=[], help="a registered consumer, KEY=SECRET")
    arguments = parser.parse_args()
    APPS.update(app.split("=", 1) for app in arguments.app)
    ThreadingHTTPServer(("127.0.0.1", arguments.port), Handler).serve_forever()
