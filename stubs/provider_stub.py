#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible LLM provider (the real one can't be reached here).

Serves on 127.0.0.1:
  GET  /v1/models            the model ids it was started with
  POST /v1/chat/completions  an answer computed from the request: the model name, the number of
                             messages and the last user message
A wrong bearer key gets 401 and an unknown model 404, each with an OpenAI-style error JSON.

Usage: python3 stubs/provider_stub.py PORT KEY MODEL [MODEL ...]   (PORT 0 picks a free port)
It prints "listening on http://127.0.0.1:<port>/v1" once it accepts connections.
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def make_handler(key, models):
    class Handler(BaseHTTPRequestHandler):
        def send_json(self, code, obj):
            body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def error(self, code, message, kind, err_code):
            self.send_json(code, {"error": {"message": message, "type": kind, "code": err_code}})

        def authorized(self):
            if self.headers.get("Authorization") == "Bearer " + key:
                return True
            self.error(401, "Incorrect API key provided", "invalid_request_error", "invalid_api_key")
            return False

        def do_GET(self):
            if self.path.rstrip("/") != "/v1/models":
                return self.error(404, "Unknown path " + self.path, "invalid_request_error", "not_found")
            if self.authorized():
                self.send_json(200, {"object": "list", "data": [
                    {"id": m, "object": "model", "created": 0, "owned_by": "stub"} for m in models]})

        def do_POST(self):
            if self.path.rstrip("/") != "/v1/chat/completions":
                return self.error(404, "Unknown path " + self.path, "invalid_request_error", "not_found")
            if not self.authorized():
                return
            try:
                req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                return self.error(400, "Request body is not JSON", "invalid_request_error", None)
            model = req.get("model")
            if model not in models:
                return self.error(404, "The model `%s` does not exist" % model, "invalid_request_error",
                                  "model_not_found")
            messages = req.get("messages") or []
            last_user = next((m.get("content", "") for m in reversed(messages) if m.get("role") == "user"), "")
            text = "[%s] %d 条消息，你说：%s" % (model, len(messages), last_user)
            self.send_json(200, {
                "id": "chatcmpl-%d" % int(time.time() * 1000), "object": "chat.completion",
                "created": int(time.time()), "model": model,
                "choices": [{"index": 0, "message": {"role": "assistant", "content": text},
                             "finish_reason": "stop"}]})

        def log_message(self, fmt, *args):
            sys.stderr.write("stub: " + (fmt % args) + "\n")

    return Handler


def main():
    if len(sys.argv) < 4:
        sys.exit(__doc__)
    port, key, models = int(sys.argv[1]), sys.argv[2], sys.argv[3:]
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(key, models))
    print("listening on http://127.0.0.1:%d/v1" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
