#!/usr/bin/env python3
"""Local stand-in for the Supabase back end's REST front (not the real service): answers the
PostgREST requests that supabase-kt sends for rpc(...) and for the select on `devices`, from the
PostgreSQL database that schema.sql sets up. Values go to SQL as parameters."""
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

import psycopg2

DSN = os.environ.get("STANDIN_DSN", "host=localhost dbname=signage user=signage password=signage")
FUNCTIONS = {"register_player_device", "regenerate_device_otp", "update_device_heartbeat",
             "get_device_playlist_android", "insert_app_logs"}
NAME = re.compile(r"[a-z_]+")


class Front(BaseHTTPRequestHandler):
    def do_POST(self):
        match = re.fullmatch(r"/rest/v1/rpc/(\w+)", urlparse(self.path).path)
        if not match or match.group(1) not in FUNCTIONS:
            return self.reply(404, {"message": "Could not find the function"})
        length = int(self.headers.get("Content-Length") or 0)
        args = json.loads(self.rfile.read(length) or b"{}")
        if not all(NAME.fullmatch(name) for name in args):
            return self.reply(400, {"message": "Bad argument name"})
        named = ", ".join(f"{name} => %s" for name in args)
        values = [json.dumps(v) if isinstance(v, (list, dict)) else v for v in args.values()]
        self.query(f"SELECT coalesce(json_agg(r), '[]') FROM {match.group(1)}({named}) r", values)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/rest/v1/devices":
            return self.reply(404, {"message": "Could not find the table"})
        device_id = parse_qs(url.query).get("device_id", ["eq."])[0].removeprefix("eq.")
        self.query("SELECT coalesce(json_agg(d), '[]') FROM devices d WHERE device_id = %s", [device_id])

    def query(self, sql, values):
        try:
            conn = psycopg2.connect(DSN)
            try:
                with conn, conn.cursor() as cur:
                    cur.execute(sql, values)
                    result = cur.fetchone()[0]
            finally:
                conn.close()
        except psycopg2.Error as e:
            return self.reply(400, {"code": e.pgcode, "message": str(e).strip(), "details": None, "hint": None})
        self.reply(200, result)

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(os.environ.get("STANDIN_PORT", "54321"))), Front).serve_forever()
