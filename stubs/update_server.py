#!/usr/bin/env python3
"""Stand-in for the app's update server (the real download host can't be had here).

It serves a version manifest in the single-app form UpdateManifest.fromJson reads, for one APK file
kept in stubs/, and that file. The APK's size and SHA-256 are computed from the file at start; the
version code and name come from the options. Python 3 standard library only.

    python3 stubs/update_server.py [--port 8099] [--apk stubs/aimon-stub.apk]
                                   [--version-code 10316] [--version-name 1.3.16]
                                   [--app-id com.daltenor.aimon.debug] [--notes TEXT]

  GET <any folder>/version.json (or the folder itself, e.g. /software/android/) -> the manifest;
      its apkUrl is the APK's file name, so it resolves next to the manifest
  GET <any folder>/<APK file name> -> the APK (200, Content-Length)

The default version code, 10316, is one above the app's own (10315), so the app offers the update.
"""
import argparse, hashlib, json, os
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in update server: version manifest + APK.")
    ap.add_argument("--port", type=int, default=8099)
    ap.add_argument("--apk", default=os.path.join(here, "aimon-stub.apk"))
    ap.add_argument("--version-code", type=int, default=10316)
    ap.add_argument("--version-name", default="1.3.16")
    ap.add_argument("--app-id", default="com.daltenor.aimon.debug")
    ap.add_argument("--notes", default="Stand-in build served by stubs/update_server.py.")
    a = ap.parse_args()
    apk = os.path.abspath(a.apk)
    with open(apk, "rb") as f:
        data = f.read()
    name = os.path.basename(apk)
    published = datetime.fromtimestamp(os.path.getmtime(apk), timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    latest = {"apkUrl": name, "sha256": hashlib.sha256(data).hexdigest(), "sizeBytes": len(data), "publishedAt": published}
    manifest = dict(latest, applicationId=a.app_id, versionCode=a.version_code, versionName=a.version_name,
                    minSdk=24, targetSdk=35, slug="aimon", title="Aimon", releaseNotes=a.notes, latest=latest)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            path = self.path.split("?")[0]
            code, ctype = 200, "application/json"
            if path.endswith("/version.json") or path.endswith("/"):
                body = json.dumps(manifest, indent=1).encode()
            elif path.endswith("/" + name):
                with open(apk, "rb") as f:
                    body, ctype = f.read(), "application/vnd.android.package-archive"
            else:
                code, body = 404, json.dumps({"error": f"No file {path}"}).encode()
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print(f"update stand-in on http://127.0.0.1:{a.port}\n"
          f"manifest: http://127.0.0.1:{a.port}/software/android/version.json\n"
          f"apk:      {apk} ({len(data)} bytes, sha256 {latest['sha256']}), version {a.version_name} ({a.version_code})",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
