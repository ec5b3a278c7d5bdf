"""Stand-in for DeepSeek's chat completions API (api.deepseek.com), which can't be reached here.

HTTPS on 127.0.0.1:443 with a self-signed certificate for api.deepseek.com, made on first start
in the folder given as the first argument (default target/deepseek) together with trust.p12, a
PKCS12 trust store (password "standin") for the JVM that calls it. POST /chat/completions:
401 without "Authorization: Bearer sk-...", 400 without messages, else a chat completion whose
message content is a JSON journal scene computed from the request: the title from the user's
"手账标题：" line, one block per numbered note, each pointing at the photo of the same index when
the request carries that many image parts.

    python3 stubs/deepseek/server.py [folder] [port]
"""
import json
import os
import re
import ssl
import subprocess
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target/deepseek")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 443


def certificate():
    key, cert, trust = (os.path.join(FOLDER, name) for name in ("key.pem", "cert.pem", "trust.p12"))
    if not os.path.exists(trust):
        os.makedirs(FOLDER, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                        "-subj", "/CN=api.deepseek.com", "-addext", "subjectAltName=DNS:api.deepseek.com",
                        "-days", "3650"], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "api.deepseek.com", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "standin"],
                       check=True, capture_output=True)
    return key, cert


def scene(messages):
    user = next((m for m in messages if m.get("role") == "user"), {"content": ""})
    parts = user["content"] if isinstance(user["content"], list) else [{"type": "text", "text": user["content"]}]
    text = "\n".join(p.get("text", "") for p in parts if p.get("type") == "text")
    images = sum(1 for p in parts if p.get("type") == "image_url")
    title = re.search(r"手账标题：(.*)", text)
    title = title.group(1).strip() if title else (text.strip().splitlines() or ["今天"])[0]
    notes = re.findall(r"^\d+\. (.*)$", text, re.M)
    return {"title": title, "blocks": [{"text": note, "photo": i if i < images else None} for i, note in enumerate(notes)]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if self.path != "/chat/completions":
            return self.answer(404, {"error": {"message": "not found"}})
        if not re.fullmatch(r"Bearer sk-[A-Za-z0-9]+", self.headers.get("Authorization", "")):
            return self.answer(401, {"error": {"message": "Authentication Fails"}})
        try:
            request = json.loads(body)
            messages = request["messages"]
            if not isinstance(messages, list) or not messages:
                raise ValueError
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": {"message": "messages is required"}})
        content = json.dumps(scene(messages), ensure_ascii=False)
        self.answer(200, {"id": str(uuid.uuid4()), "object": "chat.completion", "model": request.get("model", ""),
                          "choices": [{"index": 0, "message": {"role": "assistant", "content": content},
                                       "finish_reason": "stop"}]})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    key, cert = certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("ready", flush=True)
    server.serve_forever()
