#!/usr/bin/env python3
"""Stand-in for the app's server (and for Twitter's OAuth steps), used by the tests and the README's start.

It serves HTTPS on 127.0.0.1:443 for every host name in HOSTS and routes on the path only.
All state (users, devices, uploads, OAuth tokens) lives in memory, guarded by one lock.

--init  : only create cert.pem/key.pem (openssl) and truststore.p12 (keytool) in --dir if absent
default : create them if absent, then serve until killed
"""
import argparse, json, math, mimetypes, os, re, secrets, ssl, string, subprocess, sys, threading, urllib.parse, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOSTS = ["api.roadguard.example", "admin2.rideguard.example", "admin2.portal.example", "admin.server.example",
         "api.service.example", "backend.example", "api.example", "api.twitter.com", "localhost"]
STOREPASS = "changeit"
HERE = os.path.dirname(os.path.abspath(__file__))
API = "/api/RegistrationNew/"
USER_FIELDS = ["user_id", "username", "email", "birthdate", "gender", "profile_image", "country_name", "zipcode",
               "acoustic_notification", "visual_notification", "voice_notification", "im_service",
               "automatic_activation", "remember_last_shield", "email_trip_report", "email_trip_type", "speed"]
SETTINGS = USER_FIELDS[8:]
PROFILE = ["username", "email", "birthdate", "gender", "country_name", "zipcode", "profile_image"]
NEW_USER = {"acoustic_notification": "1", "visual_notification": "1", "voice_notification": "0", "im_service": "0",
            "automatic_activation": "0", "remember_last_shield": "0", "email_trip_report": "0",
            "email_trip_type": "daily", "speed": "5", "country_name": "", "zipcode": ""}
WARNED = {"bicycle": "Bicycle", "motorcycle": "Motorcycle"}   # vehicles a driver is warned about
COMPASS = ["N", "NE", "E", "SE", "S", "SW", "W", "NW"]

LOCK = threading.Lock()
USERS = {}       # user_id -> dict of strings (USER_FIELDS + password, auth_provider, auth_id, device_token)
DEVICES = {}     # device_token -> {"user_id", "vehicle", "active", "last", "prev"}; positions are (lat, lon)
UPLOADS = {}     # file name -> bytes
REQUEST_TOKENS = {}  # oauth request token -> {"secret", "callback"}
VERIFIERS = {}   # verifier -> (request token, screen_name)
COUNTRIES = []


def ensure_certs(d):
    os.makedirs(d, exist_ok=True)
    cert, key, store = (os.path.join(d, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not (os.path.exists(cert) and os.path.exists(key)):
        san = ",".join(["DNS:" + h for h in HOSTS] + ["IP:127.0.0.1"])
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256",
                        "-days", "3650", "-subj", "/CN=" + HOSTS[0], "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", cert], check=True, stderr=subprocess.DEVNULL)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", STOREPASS],
                       check=True, stdout=subprocess.DEVNULL)
    return cert, key


def log(msg):
    sys.stderr.write("standin: " + msg + "\n")
    sys.stderr.flush()


def text(v):
    """A JSON value as the string the server keeps: null -> "", true/false -> "1"/"0"."""
    if v is None:
        return ""
    if isinstance(v, bool):
        return "1" if v else "0"
    return v if isinstance(v, str) else json.dumps(v)


def position(d, lat_keys, lon_key):
    try:
        lat = float(next(d[k] for k in lat_keys if d.get(k, "") != ""))
        lon = float(d[lon_key])
    except (StopIteration, KeyError, ValueError):
        return None
    ok = math.isfinite(lat) and math.isfinite(lon) and abs(lat) <= 90 and abs(lon) <= 180
    return (lat, lon) if ok else None


def distance(a, b):
    """Haversine distance in metres."""
    p1, p2 = math.radians(a[0]), math.radians(b[0])
    dp, dl = p2 - p1, math.radians(b[1] - a[1])
    h = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(min(1.0, math.sqrt(h)))


def compass(a, b):
    """8-point compass direction of the initial bearing from a to b."""
    p1, p2, dl = math.radians(a[0]), math.radians(b[0]), math.radians(b[1] - a[1])
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    bearing = (math.degrees(math.atan2(y, x)) + 360) % 360
    return COMPASS[int((bearing + 22.5) // 45) % 8]


def public(u):
    return {k: u.get(k, "") for k in USER_FIELDS}


def find_email(email):
    return next((u for u in USERS.values() if email and u["email"].lower() == email.lower()), None)


# ---- API handlers: each takes the request's fields (all strings) and returns the JSON answer ----

def country_list(d):
    return {"status": "1", "data": COUNTRIES}


def registration(d):
    email = d.get("email", "").strip()
    if not email:
        return {"status": "0", "data": "Email is required"}
    if find_email(email):
        return {"status": "2", "data": "Email already exists"}
    uid = str(max((int(k) for k in USERS), default=0) + 1)
    user = dict(NEW_USER, user_id=uid, email=email)
    for k in ("username", "birthdate", "gender", "profile_image", "password", "device_token",
              "auth_provider", "auth_id", "country_name", "zipcode"):
        if d.get(k, "") != "":
            user[k] = d[k]
    USERS[uid] = user
    return {"status": "1", "data": public(user)}


def login(d):
    u = find_email(d.get("email", "").strip())
    if u is None or u.get("password", "") != d.get("password", ""):
        return {"status": "0", "data": "Invalid email or password"}
    if d.get("device_token"):
        u["device_token"] = d["device_token"]
    return {"status": "1", "data": public(u)}


def forgot_password(d):
    u = find_email(d.get("email", "").strip())
    if u is None:
        return {"status": "0", "data": "Email not registered"}
    u["password"] = "".join(secrets.choice(string.ascii_letters + string.digits) for _ in range(8))
    log("MAIL to=%s subject=\"Your new password\" new password=%s" % (u["email"], u["password"]))
    return {"status": "1", "data": "A new password has been sent to your email"}


def change_password(d):
    u = USERS.get(d.get("user_id", ""))
    if u is None:
        return {"status": "0", "data": "User not found"}
    if u.get("password", "") != d.get("oldpassword", ""):
        return {"status": "0", "data": "Current password is incorrect"}
    if not d.get("newpassword", ""):
        return {"status": "0", "data": "New password is empty"}
    u["password"] = d["newpassword"]
    return {"status": "1", "data": "Password changed successfully"}


def check_social(d):
    auth_id = d.get("auth_id", "")
    u = next((u for u in USERS.values() if auth_id and u.get("auth_id", "") == auth_id), None)
    return {"status": "1", "data": public(u)} if u else {"status": "0", "data": "User not registered"}


def edit_profile(d):
    u = USERS.get(d.get("user_id", ""))
    if u is None:
        return {"status": "0", "data": "User not found"}
    other = find_email(d.get("email", "").strip())
    if other is not None and other is not u:
        return {"status": "0", "data": "Email already exists"}
    for k in PROFILE:
        if k in d and (k != "email" or d[k].strip()):
            u[k] = d[k].strip() if k == "email" else d[k]
    return {"status": "1", "data": public(u)}


def push_settings(d):
    u = USERS.get(d.get("user_id", ""))
    if u is None:
        return {"status": "0", "data": "User not found"}
    for k in SETTINGS:
        if d.get(k, "") == "":
            continue   # a blank value keeps the stored one
        if k == "speed":
            try:
                float(d[k])
            except ValueError:
                continue   # speed stays a number
        u[k] = d[k]
    return {"status": "1", "data": public(u)}


def logout(d):
    uid = d.get("user_id", "")
    if uid not in USERS:
        return {"status": "0", "data": "User not found"}
    for dev in DEVICES.values():
        if dev["user_id"] == uid:
            dev["active"] = False
    return {"status": "1", "data": "Logged out successfully"}


def detect_location(d):
    token = d.get("device_token", "")
    if not token:
        return {"status": "0", "data": "device_token is required"}
    cur = position(d, ("latitude", "lattitude"), "longitude")
    sent_prev = position(d, ("prev_latitude", "prev_lattitude"), "prev_longitude")
    dev = DEVICES.get(token)
    if dev is None:
        dev = DEVICES[token] = {"user_id": "", "vehicle": "", "active": False, "last": None, "prev": None}
    if cur is not None:   # without a usable position the stored ones are kept
        dev["prev"], dev["last"] = dev["last"] or sent_prev or cur, cur
    dev["user_id"] = d.get("user_id") or dev["user_id"]
    dev["vehicle"] = d.get("vehicle_category") or dev["vehicle"]
    dev["active"] = d.get("type", "").strip().lower() == "active"
    if not dev["active"]:
        return {"status": "1", "data": "Shield deactivated", "Message": [], "Direction": []}
    try:
        rng = float(d.get("range", ""))
    except ValueError:
        rng = 50.0
    near = []
    for tok, o in DEVICES.items():
        kind = WARNED.get(o["vehicle"].strip().lower())
        if tok == token or not o["active"] or kind is None or o["last"] is None or dev["last"] is None:
            continue
        now = distance(dev["last"], o["last"])
        before = distance(dev["prev"] or dev["last"], o["prev"] or o["last"])
        if now <= rng and now < before:
            near.append((now, kind, compass(dev["last"], o["last"])))
    near.sort(key=lambda n: n[0])
    return {"status": "1", "data": "Shield activated",
            "Message": [{"message": "Careful, there is a %s approaching you " % kind} for _, kind, _ in near],
            "Direction": [{"position": direction} for _, _, direction in near]}


def nearby(d):
    here = position(d, ("lattitude", "latitude"), "longitude")
    if here is None:
        return {"status": "0", "data": []}
    token, out = d.get("device_token", ""), []
    for tok, o in DEVICES.items():
        if tok != token and o["active"] and o["last"] is not None and distance(here, o["last"]) <= 5000:
            user = USERS.get(o["user_id"])
            out.append({"lattitude": repr(o["last"][0]), "longitude": repr(o["last"][1]),
                        "username": user["username"] if user else "", "vehi_category": o["vehicle"]})
    return {"status": "1", "data": out}


ROUTES = {"CountryList": country_list, "userRegistation": registration, "CheckUserLogin": login,
          "Forgotpassword": forgot_password, "ChangePassword": change_password, "CheckSocialID": check_social,
          "EditProfile": edit_profile, "UserPushSettings": push_settings, "logout": logout,
          "detectLocation": detect_location, "GetUserRadiousInfo": nearby}


def oauth_params(header):
    """The k="v" pairs of an `Authorization: OAuth ...` header, percent-decoded."""
    if not header.lower().startswith("oauth "):
        return {}
    return {urllib.parse.unquote(k): urllib.parse.unquote(v) for k, v in re.findall(r'([\w.~-]+)="([^"]*)"', header)}


def multipart_file(body, content_type, field):
    """(basename, bytes) of the part named `field` of a multipart/form-data body, or None."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    if not m:
        return None
    for part in body.split(b"--" + m.group(1).strip().encode())[1:]:
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            continue
        head = head.decode("utf-8", "replace")
        name = re.search(r'\bname="([^"]*)"', head)
        filename = re.search(r'filename="([^"]*)"', head)
        if name and name.group(1) == field and filename:
            base = re.split(r"[/\\]", filename.group(1))[-1]
            return base, data[:-2] if data.endswith(b"\r\n") else data
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"   # answers HttpClient's "Expect: 100-continue" at once

    def _send(self, code, body, ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype + ("" if ctype.startswith("image/") else "; charset=utf-8"))
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def _body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def _fields(self, query, body):
        """Query and form fields, overlaid by the JSON object in the "data" field."""
        form = {k: v[0] for k, v in urllib.parse.parse_qs(query + "&" + body.decode("utf-8", "replace"),
                                                         keep_blank_values=True).items()}
        fields = {k: v for k, v in form.items() if k != "data"}
        try:
            data = json.loads(form.get("data") or "{}")
        except ValueError:
            data = {}
        if isinstance(data, dict):
            fields.update({str(k): text(v) for k, v in data.items()})
        return fields

    def _handle(self):
        url = urllib.parse.urlsplit(self.path)
        path, body = url.path, self._body() if self.command == "POST" else b""
        if path.startswith(API) and path[len(API):].strip("/") in ROUTES:
            fields = self._fields(url.query, body)
            with LOCK:
                answer = ROUTES[path[len(API):].strip("/")](fields)
            return self._send(200, answer)
        if path == "/upload/upload.php" and self.command == "POST":
            got = multipart_file(body, self.headers.get("Content-Type", ""), "uploadedfile")
            if got is None or not got[0]:
                return self._send(400, {"status": "0", "data": "No file named uploadedfile"})
            with LOCK:
                UPLOADS[got[0]] = got[1]
            log("stored upload %s (%d bytes)" % (got[0], len(got[1])))
            return self._send(200, {"status": "1", "data": got[0]})
        if path.startswith("/upload/image/"):
            name = urllib.parse.unquote(path[len("/upload/image/"):])
            with LOCK:
                data = UPLOADS.get(name)
            if data is None:
                return self._send(404, {"status": "0", "data": "Image not found"})
            return self._send(200, data, mimetypes.guess_type(name)[0] or "image/jpeg")
        if path.startswith("/oauth/"):
            return self._oauth(path, url.query, body)
        self._send(404, {"status": "0", "data": "Not found: " + path})

    def _oauth(self, path, query, body):
        params = {k: v[0] for k, v in urllib.parse.parse_qs(query + "&" + body.decode("utf-8", "replace"),
                                                           keep_blank_values=True).items()}
        params.update(oauth_params(self.headers.get("Authorization", "")))
        form = "application/x-www-form-urlencoded"
        if path == "/oauth/request_token" and self.command == "POST":
            token, secret = secrets.token_hex(16), secrets.token_hex(16)
            with LOCK:
                REQUEST_TOKENS[token] = {"secret": secret, "callback": params.get("oauth_callback", "")}
            return self._send(200, "oauth_token=%s&oauth_token_secret=%s&oauth_callback_confirmed=true"
                              % (token, secret), form)
        if path == "/oauth/authorize":
            token, name = params.get("oauth_token", ""), params.get("screen_name", "").strip()
            with LOCK:
                req = REQUEST_TOKENS.get(token)
                verifier = secrets.token_hex(12) if req and name else None
                if verifier:
                    VERIFIERS[verifier] = (token, name)
            if req is None:
                return self._send(400, "<html><body>Unknown oauth_token</body></html>", "text/html")
            if verifier is None:
                return self._send(200, (
                    '<html><body><h1>Authorize app</h1><form method="GET" action="/oauth/authorize">'
                    '<input type="hidden" name="oauth_token" value="%s">'
                    '<label>Screen name <input type="text" name="screen_name"></label>'
                    '<input type="submit" value="Authorize app"></form></body></html>') % token, "text/html")
            q = urllib.parse.urlencode({"oauth_token": token, "oauth_verifier": verifier})
            location = req["callback"] + ("&" if "?" in req["callback"] else "?") + q
            return self._send(302, "", "text/html", [("Location", location)])
        if path == "/oauth/access_token" and self.command == "POST":
            token, verifier = params.get("oauth_token", ""), params.get("oauth_verifier", "")
            with LOCK:
                found = VERIFIERS.get(verifier)
                if found and found[0] == token:
                    del VERIFIERS[verifier]
                    REQUEST_TOKENS.pop(token, None)
            if not found or found[0] != token:
                return self._send(401, "Invalid request token or verifier", "text/plain")
            uid = str(zlib.crc32(found[1].lower().encode()))
            return self._send(200, urllib.parse.urlencode({
                "oauth_token": uid + "-" + secrets.token_hex(16), "oauth_token_secret": secrets.token_hex(20),
                "user_id": uid, "screen_name": found[1]}), form)
        self._send(404, {"status": "0", "data": "Not found: " + path})

    def _safe(self):
        try:
            self._handle()
        except Exception as e:   # answer instead of dropping the connection
            log("error on %s %s: %r" % (self.command, self.path, e))
            self._send(500, {"status": "0", "data": "Server error: %s" % e})

    do_GET = do_POST = _safe

    def log_message(self, fmt, *args):
        headers = getattr(self, "headers", None)
        log("%s %s" % (headers.get("Host", "-") if headers else "-", fmt % args))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--dir", default=os.path.join(HERE, "certs"))
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--init", action="store_true")
    a = ap.parse_args()
    cert, key = ensure_certs(a.dir)
    if a.init:
        return
    with open(os.path.join(HERE, "countries.json"), encoding="utf-8") as f:
        COUNTRIES.extend(json.load(f))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    print("standin listening on 127.0.0.1:%d" % a.port, flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
