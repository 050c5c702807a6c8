# Stand-in for the steps server: HTTPS on localhost (a self-signed certificate), all in memory.
# python3 stubs/server.py PORT; GET /pair?login=NAME answers the pair page's QR text with a new code.
import json, os, secrets, ssl, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PORT = int(sys.argv[1])
codes, devices, days, wrong = {}, {}, {}, [0]  # code/token -> login, login -> {day: steps}

class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=""):
        self.send_response(status)
        self.end_headers()
        self.wfile.write((body if isinstance(body, str) else json.dumps(body)).encode())

    def do_GET(self):
        url = urlsplit(self.path)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
        if url.path == "/pair":
            code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))
            codes[code] = parse_qs(url.query)["login"][0]
            return self.answer(200, f"https://localhost:{PORT}/pair#{code}")
        if url.path == "/link":
            if wrong[0] >= 5:
                return self.answer(429, {"error": "too_many"})
            login = codes.get(body.get("code"))
            if login is None:
                wrong[0] += 1
                return self.answer(400, {"error": "bad_code"})
            if list(devices.values()).count(login) >= 3:
                return self.answer(409, {"error": "too_many_devices"})
            del codes[body["code"]]
            token, wrong[0] = secrets.token_hex(16), 0
            devices[token] = login
            return self.answer(201, {"token": token, "login": login})
        token = self.headers.get("Authorization", "")[7:]
        if token not in devices:
            return self.answer(401, {"error": "unauthorized"})
        account = days.setdefault(devices[token], {})
        if url.path == "/settings":
            return self.answer(200, {"steps_per_point": 1000})
        if self.command == "POST":
            for day, steps in body["days"].items():
                account[day] = max(account.get(day, 0), steps)
        if self.command == "DELETE":
            del devices[token]
            return self.answer(204)
        self.answer(200, {"days": account})

    do_POST = do_DELETE = do_GET

os.chdir(tempfile.mkdtemp())
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                "-days", "1", "-subj", "/CN=localhost"], check=True, capture_output=True)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain("cert.pem", "key.pem")
server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
server.socket = tls.wrap_socket(server.socket, server_side=True)
print(f"listening on https://localhost:{PORT}", flush=True)
server.serve_forever()
