#!/usr/bin/env python3
"""Stand-in for the aimon monitoring server and its agent bridge.

The real server (a program that watches coding agents and drives them) can't be had here, so this
one answers every request the app makes from its own state, kept in files under the data folder:
paired devices, conversations and their steps, a real workspace folder, plan limits and prices, a
config file, a telemetry database and an event log. Python 3 standard library only.

    python3 stubs/aimon_server.py [--port 3883] [--data stubs/data] [--workspace DIR ...]
                                  [--secret S] [--step-delay 0.4] [--verbose]

  --port        TCP port on 127.0.0.1 (default 3883)
  --data        data folder (default stubs/data); made and filled with a plain default state on
                first start: plan.json, prices.json, monitors.json, aimon.cfg, secret, devices.json
  --workspace   a workspace folder the bridge may use; repeat for more (the first is the current
                one). Default DATA/workspace, made with two sample files. Paths outside are refused.
  --secret      pairing secret (default: made once and kept in DATA/secret)
  --step-delay  seconds between the agent's steps (default 0.4; words stream at a quarter of it)
  --verbose     log every HTTP request

At start it prints the pairing secret, an aimon://pair link and an antimatter://connect link with
a pre-issued token (device "connect-link" in devices.json).

HTTP (one token for all but pairing: X-Mobile-Token or Authorization: Bearer, else 401):
  POST /api/mobile/pair {secret, device_id, device_name} -> {token, device_id}
  GET /api/status              usage from the conversations against plan.json, costs at prices.json
  GET /api/monitors            monitors.json, each online when a TCP connect to host:port succeeds
  GET /api/telemetry/overview  sessions, turns, tool calls, errors, latency from the conversations
  GET|PATCH|POST /api/config   aimon.cfg read / deep-merged and written; storage stats, stale locks
  POST /api/telemetry/prune    deletes telemetry.db rows older than telemetry.retention_days,
                               stale presence/*.lock files, VACUUMs; reports reclaimed_bytes
  GET /api/mobile/notifications?since=N, GET /sse?profile=mobile   the event log (events.jsonl)
  GET /bridge                  the WebSocket bridge (JSON text frames, see BridgeMessages.kt)

The agent's prompt forms (first word, any case); anything else gets a plain text reply about the
prompt and the workspace:
  help                        lists these forms
  edit PATH: OLD => NEW       proposes a replace_file_content edit of a workspace file (PATH relative
                              to the conversation's workspace, or absolute); accept_edits applies
                              it to the file, reject_edits drops it
  ask QUESTION? A | B | C     asks a question with those options; the answer continues the reply
  artifact TITLE[: TEXT]      writes a markdown artifact of the conversation (default text: its
                              prompts) and a step with its filePath
  error MESSAGE               an ERROR_MESSAGE step
Usage: each prompt is one prompt credit (antigravity), one fast request (cursor) or one message
(claude); tool calls are flow credits; tokens are characters / 4, priced per model from prices.json.
"""
import argparse, base64, glob, hashlib, hmac, json, os, queue, re, secrets, socket, sqlite3, struct
import threading, time, uuid
from concurrent.futures import ThreadPoolExecutor
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

AGENTS = {"antigravity": "Antigravity", "claude": "Claude Code", "cursor": "Cursor Agent"}
KINDS = ("input", "output", "cache_read", "cache_write_5m", "cache_write_1h")
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
LANGS = {"py": "python", "kt": "kotlin", "java": "java", "js": "javascript", "ts": "typescript",
         "md": "markdown", "json": "json", "xml": "xml", "sh": "bash", "yml": "yaml", "yaml": "yaml",
         "html": "html", "css": "css", "c": "c", "h": "c", "cpp": "cpp", "rs": "rust", "go": "go"}
HELP = ("Prompt forms: \"edit PATH: OLD => NEW\" proposes an edit (accept or reject it); "
        "\"ask QUESTION? A | B\" asks you a question; \"artifact TITLE[: TEXT]\" writes a markdown "
        "artifact; \"error MESSAGE\" reports an error; anything else gets a plain reply.")


def now_ms():
    return int(time.time() * 1000)


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def read_json(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def write_json(path, obj):
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(obj, f, indent=1)
    os.replace(path + ".tmp", path)


def merge(base, patch):
    for k, v in patch.items():
        base[k] = merge(base.get(k) if isinstance(base.get(k), dict) else {}, v) if isinstance(v, dict) else v
    return base


def add_months(d, n):
    m = d.month - 1 + n
    return d.replace(year=d.year + m // 12, month=m % 12 + 1)


def cycle(day, now):
    """The monthly cycle holding now that starts on the given day of the month (UTC)."""
    start = now.replace(day=max(1, min(28, int(day))), hour=0, minute=0, second=0, microsecond=0)
    if start > now:
        start = add_months(start, -1)
    return start, add_months(start, 1)


def tokens(t):
    return sum(t.get(k + "_tokens", 0) for k in KINDS)


def tcp_ok(host, port):
    try:
        with socket.create_connection((host, int(port)), timeout=0.5):
            return True
    except (OSError, ValueError):
        return False


def count(n, word):
    return f"{n} {word}{'' if n == 1 else 's'}"


def text_step(s):
    return {"stepCase": "TEXT", "displayText": s, "value": s}


def thought(s):
    return {"stepCase": "PLANNER_RESPONSE", "displayText": s, "value": s, "thinking": s}


def defaults(port):
    price = lambda i, o: {"input": i, "output": o, "cache_read": i / 10, "cache_write_5m": i * 1.25,
                          "cache_write_1h": i * 2}
    mon = lambda i, name, short, p, path="/": {"id": i, "name": name, "short_name": short, "subsystem": i,
                                              "host": "127.0.0.1", "port": p, "path": path}
    return {
        "plan.json": {
            "antigravity": {"enabled": True, "plan_tier": "Google AI Pro", "user_email": "dev@localhost",
                            "cycle_day": 1, "monthly_prompt_credits": 500, "monthly_flow_credits": 1000,
                            "five_hour_prompts": 50, "weekly_prompts": 300, "default_model": "gemini-3-pro",
                            "models": {"gemini-3-pro": 40, "gemini-3-flash": 120, "claude-sonnet-4-5": 20}},
            "cursor": {"enabled": True, "plan_tier": "Pro", "cycle_day": 1, "fast_requests_limit": 500,
                       "on_demand_limit_cents": 2000, "default_model": "gpt-5"},
            "claude": {"enabled": True, "default_model": "claude-sonnet-4-5", "cycle_day": 1, "window_days": 30,
                       "spend_limit_usd": 50.0, "five_hour_limit_usd": 5.0, "seven_day_limit_usd": 25.0,
                       "extra_usage_limit_usd": 10.0,
                       "account": {"name": "dev@localhost", "tier": "personal", "raw_subscription_type": "pro",
                                   "raw_rate_limit_tier": "default_claude_pro"}}},
        "prices.json": {"source_url": "file:prices.json (USD per million tokens)",
                        "models": {"claude-sonnet-4-5": price(3.0, 15.0), "claude-opus-4-1": price(15.0, 75.0),
                                   "claude-haiku-4-5": price(1.0, 5.0), "gpt-5": price(1.25, 10.0),
                                   "gemini-3-pro": price(2.0, 12.0), "gemini-3-flash": price(0.3, 2.5)}},
        "monitors.json": [mon("aimon", "Aimon server", "AIMON", port, "/api/status"),
                          mon("updates", "Update server", "UPD", 8099, "/software/android/version.json"),
                          mon("meshmon", "Mesh monitor", "MESH", 4403), mon("netmon", "Network monitor", "NET", 9091),
                          mon("embdevenv", "Embedded bench", "EMB", 4444), mon("abc80", "ABC 80", "ABC80", 8080)],
        "aimon.cfg": {"gateway": {"allow_cli_new_session_spawn": True, "strict_presence_fd_check": True},
                      "telemetry": {"retention_days": 7}},
    }


class BridgeError(Exception):
    pass


class Store:
    def __init__(self, a):
        self.port, self.delay, self.verbose = a.port, a.step_delay, a.verbose
        self.dir = os.path.abspath(a.data)
        os.makedirs(self.p("conversations"), exist_ok=True)
        os.makedirs(self.p("presence"), exist_ok=True)
        for name, obj in defaults(a.port).items():
            if not os.path.exists(self.p(name)):
                write_json(self.p(name), obj)
        if not os.path.exists(self.p("secret")):
            with open(self.p("secret"), "w") as f:
                f.write(secrets.token_hex(4) + "\n")
        with open(self.p("secret")) as f:
            self.secret = a.secret or f.read().strip()
        self.devices = read_json(self.p("devices.json"), {})
        self.link_token = next((t for t, d in self.devices.items() if d.get("device_id") == "connect-link"), None)
        if not self.link_token:
            self.link_token = secrets.token_urlsafe(24)
            self.devices[self.link_token] = {"device_id": "connect-link", "device_name": "connect link",
                                             "paired_at_ms": now_ms()}
            write_json(self.p("devices.json"), self.devices)
        if not a.workspace and not os.path.isdir(self.p("workspace")):
            os.makedirs(self.p("workspace"))
            with open(self.p("workspace", "README.md"), "w") as f:
                f.write("# Demo workspace\n\nThe bridge's file browser and the agent's edits act on these files.\n")
            with open(self.p("workspace", "hello.py"), "w") as f:
                f.write('print("hello from the workspace")\n')
        self.roots = [os.path.abspath(w) for w in (a.workspace or [self.p("workspace")])]
        for r in self.roots:
            if not os.path.isdir(r):
                raise SystemExit(f"workspace {r} is not a folder")
        self.current = self.roots[0]
        self.lock = threading.RLock()
        self.db = sqlite3.connect(self.p("telemetry.db"), check_same_thread=False)
        self.db.execute("PRAGMA journal_mode=WAL")
        self.db.execute("CREATE TABLE IF NOT EXISTS telemetry (id INTEGER PRIMARY KEY, ts_ms INTEGER, "
                        "conversation_id TEXT, agent TEXT, kind TEXT, latency_ms INTEGER)")
        self.events = []
        if os.path.exists(self.p("events.jsonl")):
            with open(self.p("events.jsonl"), encoding="utf-8") as f:
                self.events = [json.loads(line) for line in f if line.strip()]
        self.convs = {}
        for path in glob.glob(self.p("conversations", "*", "conversation.json")):
            c = read_json(path, None)
            if c:
                if c["status"] == "RUNNING":  # the reply was cut off when the server stopped
                    c["status"] = "ABORTED"
                self.convs[c["id"]] = c
        self.running, self.held, self.sse, self.clients = {}, {}, set(), set()
        self.own_lock = self.hold_lock(f"server-{self.port}")

    def p(self, *names):
        return os.path.join(self.dir, *names)

    # ---- devices, events, telemetry, presence locks ----

    def authorized(self, headers):
        bearer = (headers.get("Authorization") or "")[7:].strip() if (headers.get("Authorization") or "").startswith("Bearer ") else ""
        return any(t in self.devices for t in (headers.get("X-Mobile-Token"), bearer) if t)

    def pair(self, body):
        secret = str(body.get("secret") or "").strip()
        if not secret:
            return 400, {"error": "Pairing secret missing"}
        if not hmac.compare_digest(secret.encode(), self.secret.encode()):
            return 403, {"error": "Wrong pairing secret"}
        device = str(body.get("device_id") or "").strip() or "android-" + secrets.token_hex(4)
        with self.lock:
            for t in [t for t, d in self.devices.items() if d.get("device_id") == device]:
                del self.devices[t]
            token = secrets.token_urlsafe(24)
            self.devices[token] = {"device_id": device, "device_name": str(body.get("device_name") or ""),
                                   "paired_at_ms": now_ms()}
            write_json(self.p("devices.json"), self.devices)
        print(f"paired {device} ({body.get('device_name')})", flush=True)
        return 200, {"token": token, "device_id": device}

    def log_event(self, ev):
        ev = dict(ev, seq=len(self.events) + 1, ts_ms=now_ms())
        self.events.append(ev)
        with open(self.p("events.jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps(ev) + "\n")
        for q in list(self.sse):
            q.put(ev)

    def notifications(self, since):
        with self.lock:
            return {"latestSeq": len(self.events), "events": [e for e in self.events if e["seq"] > since][-100:]}

    def record(self, c, kind, latency=None):
        self.db.execute("INSERT INTO telemetry (ts_ms, conversation_id, agent, kind, latency_ms) VALUES (?, ?, ?, ?, ?)",
                        (now_ms(), c["id"], c["agentId"], kind, latency))
        self.db.commit()

    def db_size(self):
        return sum(os.path.getsize(f) for f in (self.p("telemetry.db"), self.p("telemetry.db-wal")) if os.path.exists(f))

    def hold_lock(self, name):
        f = open(self.p("presence", name + ".lock"), "w")
        f.write(f"{os.getpid()}\n")
        f.flush()
        return f

    def stale_locks(self):
        """Lock files whose process is gone (or, with strict_presence_fd_check, no longer holds them open)."""
        strict = self.config().get("gateway", {}).get("strict_presence_fd_check", True)
        stale = []
        for path in glob.glob(self.p("presence", "*.lock")):
            try:
                with open(path) as f:
                    pid = int(f.read().split()[0])
                os.kill(pid, 0)
                fds = f"/proc/{pid}/fd"
                held = not strict or any(os.path.realpath(os.path.join(fds, x)) == os.path.realpath(path)
                                         for x in os.listdir(fds))
            except PermissionError:
                held = True
            except (OSError, ValueError, IndexError):
                held = False
            if not held:
                stale.append(path)
        return stale

    # ---- REST ----

    def config(self):
        return read_json(self.p("aimon.cfg"), {"gateway": {}})

    def config_reply(self):
        with self.lock:
            cfg = self.config()
            gw = cfg.setdefault("gateway", {})
            db = os.path.getsize(self.p("telemetry.db"))
            wal = self.db_size() - db
            stale = len(self.stale_locks())
            return {"config": cfg, "storage_stats": {"database_size_bytes": db, "wal_size_bytes": wal},
                    "stale_presence_locks_count": stale,
                    "allowCliNewSessionSpawn": gw.get("allow_cli_new_session_spawn", True),
                    "strictPresenceFdCheck": gw.get("strict_presence_fd_check", True),
                    "dbSizeBytes": db + wal, "staleLocksCount": stale}

    def patch_config(self, body):
        if not isinstance(body, dict):
            return 400, {"error": "A JSON object is expected"}
        with self.lock:
            write_json(self.p("aimon.cfg"), merge(self.config(), body))
        return 200, self.config_reply()

    def prune(self, body):
        body = body if isinstance(body, dict) else {}
        with self.lock:
            before = self.db_size()
            days = float(self.config().get("telemetry", {}).get("retention_days", 7))
            deleted = removed = 0
            if body.get("prune_telemetry", True):
                deleted = self.db.execute("DELETE FROM telemetry WHERE ts_ms < ?",
                                          (now_ms() - int(days * 86400000),)).rowcount
                self.db.commit()
            if body.get("prune_stale_locks", True):
                for path in self.stale_locks():
                    os.remove(path)
                    removed += 1
            if body.get("vacuum", True):
                self.db.execute("VACUUM")
                self.db.execute("PRAGMA wal_checkpoint(TRUNCATE)")
            after = self.db_size()
        return {"reclaimed_bytes": max(0, before - after), "deleted_records": deleted,
                "removed_stale_locks": removed, "db_size_bytes": after}

    def monitors(self):
        items = read_json(self.p("monitors.json"), [])
        with ThreadPoolExecutor(8) as ex:
            up = list(ex.map(lambda m: tcp_ok(m.get("host", "127.0.0.1"), m.get("port", 0)), items))
        with self.lock:
            seen = read_json(self.p("monitors_seen.json"), {})
            for m, ok in zip(items, up):
                if ok:
                    seen[m["id"]] = int(time.time())
            write_json(self.p("monitors_seen.json"), seen)
        return {"monitors": [dict(m, connected=ok, reachable=ok, online=ok, last_seen_epoch=seen.get(m["id"], 0),
                                  endpoint=f"{m.get('host')}:{m.get('port')}",
                                  is_self=m.get("host") in ("127.0.0.1", "localhost") and m.get("port") == self.port)
                             for m, ok in zip(items, up)]}

    def active(self, c):
        return c["id"] in self.running or bool(c.get("pending"))

    def overview(self):
        with self.lock:
            cs = list(self.convs.values())
            turns = [t for c in cs for t in c["turns"]]
            steps = [s for c in cs for s in c["steps"]]
            errors = sum(s["stepCase"] == "ERROR_MESSAGE" for s in steps)
            lat = [t["end_ms"] - t["start_ms"] for t in turns if t["end_ms"]]
            return {"active_sessions": sum(self.active(c) for c in cs), "total_sessions": len(cs),
                    "total_events": len(steps), "total_turns": len(turns),
                    "total_tool_calls": sum(s["stepCase"] == "TOOL_CALL" for s in steps), "total_errors": errors,
                    "error_rate_pct": round(100 * errors / len(turns), 2) if turns else 0.0,
                    "avg_turn_latency_ms": round(sum(lat) / len(lat), 1) if lat else 0.0,
                    "db_size_bytes": self.db_size(), "platforms": sorted({c["agentId"] for c in cs})}

    def cost_nano(self, t, prices):
        p = prices.get(t["model"])
        if not isinstance(p, dict):
            return None
        return int(sum(t.get(k + "_tokens", 0) * float(p.get(k, 0)) for k in KINDS) * 1000)

    def status(self):
        with self.lock:
            now, plan = datetime.now(timezone.utc), read_json(self.p("plan.json"), {})
            prices = read_json(self.p("prices.json"), {})
            out = {"last_updated_epoch": int(time.time()), "server_timestamp_ms": now_ms()}
            for agent, usage in (("antigravity", self.ag_usage), ("cursor", self.cursor_usage),
                                 ("claude", self.claude_usage)):
                if agent in plan:
                    turns = sorted((t for c in self.convs.values() if c["agentId"] == agent for t in c["turns"]),
                                   key=lambda t: t["start_ms"])
                    out[agent] = usage(plan[agent], turns, now, prices)
            return out

    def ag_usage(self, p, turns, now, prices):
        start, end = cycle(p.get("cycle_day", 1), now)
        cyc = [t for t in turns if t["start_ms"] >= start.timestamp() * 1000]
        used_p, used_f = len(cyc), sum(t["tool_calls"] for t in cyc)
        lim_p, lim_f = p.get("monthly_prompt_credits", 0), p.get("monthly_flow_credits", 0)

        def window(rows, secs, limit):  # a rolling window: it resets when its oldest prompt falls out
            ts = [t["start_ms"] for t in rows if t["start_ms"] > now_ms() - secs * 1000]
            left = int(min(ts) / 1000 + secs - time.time()) if ts else secs
            return {"remaining_fraction": max(0.0, 1 - len(ts) / limit) if limit else 0.0,
                    "reset_time_remaining_seconds": left, "reset_time_iso": iso(time.time() + left),
                    "description": f"{len(ts)} of {limit} prompts used"}
        buckets = [dict(window(turns, 5 * 3600, p.get("five_hour_prompts", 0)), bucket_id="five_hour",
                        display_name="5-hour prompts", window="five_hour"),
                   dict(window(turns, 7 * 86400, p.get("weekly_prompts", 0)), bucket_id="weekly",
                        display_name="Weekly prompts", window="weekly")]
        models = [dict(window([t for t in turns if t["model"] == m], 5 * 3600, lim), model_id=m, model_name=m)
                  for m, lim in p.get("models", {}).items()]
        enabled = p.get("enabled", True)
        return {"is_running": enabled, "plan_tier": p.get("plan_tier", ""), "user_email": p.get("user_email", ""),
                "monthly_prompt_credits": lim_p, "monthly_flow_credits": lim_f,
                "promptCreditsUsed": used_p, "flowCreditsUsed": used_f,
                "available_prompt_credits": max(0, lim_p - used_p), "available_flow_credits": max(0, lim_f - used_f),
                "quota_groups": [{"display_name": "Prompt quota", "buckets": buckets,
                                  "description": f"Cycle {start:%Y-%m-%d} to {end:%Y-%m-%d}"}],
                "models": models, "error_message": "" if enabled else "Disabled in plan.json"}

    def cursor_usage(self, p, turns, now, prices):
        start, end = cycle(p.get("cycle_day", 1), now)
        ms = lambda d: d.timestamp() * 1000
        usd = lambda t: (self.cost_nano(t, prices.get("models", {})) or 0) / 1e9
        cyc = [t for t in turns if t["start_ms"] >= ms(start)]
        prev = sum(usd(t) for t in turns if ms(add_months(start, -1)) <= t["start_ms"] < ms(start))
        limit = p.get("fast_requests_limit", 0)
        total, on_demand = sum(map(usd, cyc)), sum(map(usd, cyc[limit:]))
        daily, cum, day = [], 0.0, start
        while day <= now:
            spend = sum(usd(t) for t in cyc if ms(day) <= t["start_ms"] < ms(day + timedelta(days=1)))
            cum += spend
            daily.append({"day_str": f"{day:%Y-%m-%d}", "day_ms": int(ms(day)), "spend_usd": round(spend, 6),
                          "cumulative_usd": round(cum, 6)})
            day += timedelta(days=1)
        by = {}
        for t in cyc:
            by[t["model"]] = by.get(t["model"], 0.0) + usd(t)
        return {"is_authenticated": p.get("enabled", True), "plan_tier": p.get("plan_tier", ""),
                "fast_requests_used": len(cyc), "fast_requests_limit": limit, "total_spend_usd": round(total, 6),
                "prev_cycle_spend_usd": round(prev, 6), "cycle_reset_iso": iso(end.timestamp()),
                "on_demand_spend": round(on_demand, 6), "onDemandUsedCents": round(on_demand * 100),
                "onDemandLimitCents": p.get("on_demand_limit_cents", 0), "daily_spend": daily,
                "spend_by_category": [{"category": k, "spend_usd": round(v, 6),
                                       "percentage": round(100 * v / total, 1) if total else 0.0}
                                      for k, v in sorted(by.items(), key=lambda kv: -kv[1])],
                "error_message": ""}

    def claude_usage(self, p, turns, now, prices):
        start, end = cycle(p.get("cycle_day", 1), now)
        now_s, days = time.time(), int(p.get("window_days", 30))
        today = now.replace(hour=0, minute=0, second=0, microsecond=0).timestamp()
        models = prices.get("models", {})

        def totals(label, frm, to=now_s):
            rows = [t for t in turns if frm * 1000 <= t["start_ms"] < to * 1000]
            nano = sum(self.cost_nano(t, models) or 0 for t in rows)
            return {"label": label, "messages": len(rows), "total_tokens": sum(map(tokens, rows)),
                    "est_cost_nano": nano, "est_cost_usd": nano / 1e9, "from_epoch": int(frm), "to_epoch": int(to)}
        w5, w7 = totals("Last 5h", now_s - 5 * 3600), totals("Last 7d", now_s - 7 * 86400)
        win, cyc = totals(f"Last {days}d", now_s - days * 86400), totals("Cycle", start.timestamp())
        per_model = {}
        for t in turns:
            if t["start_ms"] >= (now_s - days * 86400) * 1000:
                m = per_model.setdefault(t["model"], dict({k + "_tokens": 0 for k in KINDS}, model=t["model"],
                                                          messages=0, est_cost_nano=0))
                m["messages"] += 1
                m["est_cost_nano"] += self.cost_nano(t, models) or 0
                for k in KINDS:
                    m[k + "_tokens"] += t.get(k + "_tokens", 0)
        for m in per_model.values():
            m["est_cost_usd"] = m["est_cost_nano"] / 1e9
        daily = []
        for i in range(days - 1, -1, -1):
            d = totals("", today - i * 86400, today - (i - 1) * 86400)
            daily.append({"day_str": iso(d["from_epoch"])[:10], "day_ms": d["from_epoch"] * 1000,
                          "messages": d["messages"], "tokens": d["total_tokens"],
                          "est_cost_nano": d["est_cost_nano"], "est_cost_usd": d["est_cost_usd"]})
        limit, l5, l7 = p.get("spend_limit_usd", 0), p.get("five_hour_limit_usd"), p.get("seven_day_limit_usd")
        u5 = 100 * w5["est_cost_usd"] / l5 if l5 else None
        u7 = 100 * w7["est_cost_usd"] / l7 if l7 else None
        account = dict(p.get("account", {}), has_data=bool(turns), window_days=days, fiveHourUtilization=u5,
                       sevenDayUtilization=u7, cost5h=w5["est_cost_usd"], cost7d=w7["est_cost_usd"], last_5h=w5,
                       last_7d=w7, window=win, today=totals("Today", today), cycle=cyc, cycle_configured=True,
                       spend_limit_usd=limit, est_pct_of_limit=100 * cyc["est_cost_usd"] / limit if limit else 0.0,
                       cycle_reset_iso=iso(end.timestamp()), models=list(per_model.values()), daily=daily,
                       unpriced_models=sorted({t["model"] for t in turns if self.cost_nano(t, models) is None}))
        fetched = os.path.getmtime(self.p("prices.json"))
        pricing = {"source_url": prices.get("source_url", ""), "fetched_at_epoch": int(fetched),
                   "stale": now_s - fetched > 30 * 86400,
                   "models_loaded": sum(isinstance(v, dict) for v in models.values()),
                   "quarantined_count": sum(not isinstance(v, dict) for v in models.values()), "error": None}
        return {"enabled": p.get("enabled", True), "pricing": pricing, "fiveHourUtilization": u5,
                "sevenDayUtilization": u7, "extraUsageUsed": max(0.0, cyc["est_cost_usd"] - limit) if limit else 0.0,
                "extraUsageLimit": p.get("extra_usage_limit_usd", 0.0), "estimatedCostUsd": cyc["est_cost_usd"],
                "totalTokens": cyc["total_tokens"], "accounts": [account]}

    # ---- conversations ----

    def save(self, c):
        os.makedirs(self.p("conversations", c["id"], "artifacts"), exist_ok=True)
        write_json(self.p("conversations", c["id"], "conversation.json"), c)

    def summary(self, c):
        prompts = [{"text": s["value"], "stepIndex": s["stepIndex"]} for s in c["steps"] if s["stepCase"] == "USER_INPUT"]
        return {"id": c["id"], "title": c["title"], "timestamp": c["timestamp"], "source": c["agentId"],
                "workspace": os.path.basename(c["workspacePath"]), "workspacePath": c["workspacePath"],
                "model": c["model"], "active": self.active(c), "openInTerminal": False, "terminalPts": "",
                "stepCount": len(c["steps"]), "firstPrompt": prompts[0]["text"] if prompts else "",
                "lastPrompt": prompts[-1]["text"] if prompts else "",
                "lastPromptStepIndex": prompts[-1]["stepIndex"] if prompts else -1, "userPrompts": prompts,
                "matchedPrompt": "", "matchedStepIndex": -1, "interactive": True, "nonInteractiveReason": ""}

    def history(self, agent, query=None):
        out = []
        for c in sorted(self.convs.values(), key=lambda c: -c["timestamp"]):
            if agent and c["agentId"] != agent:
                continue
            s = self.summary(c)
            if query is not None:
                hit = next((u for u in s["userPrompts"] if query.lower() in u["text"].lower()), None)
                if not hit:
                    continue
                s["matchedPrompt"], s["matchedStepIndex"] = hit["text"], hit["stepIndex"]
            out.append(s)
        return {"type": "history_list", "conversations": out, "isSearchResult": query is not None, "agentId": agent}

    def session_info(self, c):
        return {"type": "session_info", "conversationId": c["id"], "title": c["title"], "model": c["model"],
                "currentModel": c["model"], "source": c["agentId"], "workspace": os.path.basename(c["workspacePath"]),
                "workspacePath": c["workspacePath"], "interactive": True, "nonInteractiveReason": "",
                "allowedWorkspaces": self.roots}

    def frame(self, c, steps):
        run = c["id"] in self.running
        return {"type": "steps", "conversationId": c["id"], "steps": steps, "totalStepCount": len(c["steps"]),
                "generating": run, "status": "RUNNING" if run else c["status"], "summaryActive": False}

    def push(self, c, steps):
        f = self.frame(c, steps)
        for cl in list(self.clients):
            if cl.following == c["id"]:
                cl.send(f)

    def add_step(self, c, step):
        step["stepIndex"] = len(c["steps"])
        c["steps"].append(step)
        c["timestamp"] = now_ms()
        self.save(c)
        self.record(c, step["stepCase"])
        self.push(c, [step])
        return step

    def conv(self, m):
        c = self.convs.get(m.get("conversationId"))
        if not c:
            raise BridgeError(f"No conversation {m.get('conversationId')}")
        return c

    def start(self, c):
        self.running[c["id"]] = threading.Event()
        self.held[c["id"]] = self.hold_lock(c["id"])
        c["status"] = "RUNNING"

    def run(self, c, steps, turn):
        """Plays the agent's steps (TEXT ones word by word) until they end or the reply is cancelled."""
        stop, first, pending = self.running[c["id"]], len(c["steps"]), None
        try:
            for step in steps:
                if stop.wait(self.delay):
                    break
                asks = step.pop("_pending", None)
                words = re.findall(r"\S+\s*", step["value"]) if step["stepCase"] == "TEXT" else []
                if words:
                    step["value"] = step["displayText"] = ""
                with self.lock:
                    self.add_step(c, step)
                for w in words:
                    if stop.wait(self.delay / 4):
                        break
                    with self.lock:
                        step["value"] = step["displayText"] = step["value"] + w
                        self.push(c, [step])
                if asks:
                    asks["stepIndex"], pending = step["stepIndex"], asks
        except Exception as e:  # a refused path, a missing file...: the agent reports it
            with self.lock:
                self.add_step(c, {"stepCase": "ERROR_MESSAGE", "displayText": str(e), "value": str(e)})
        with self.lock:
            self.finish(c, "CANCELLED" if stop.is_set() else "DONE", turn, first, pending)

    def finish(self, c, status, turn, first, pending):
        self.running.pop(c["id"], None)
        lock = self.held.pop(c["id"], None)
        if lock:
            lock.close()
            os.remove(lock.name)
        c["status"], c["timestamp"] = status, now_ms()
        c["pending"] = pending if status == "DONE" else None
        new = c["steps"][first:]
        turn["output_tokens"] += sum(len(s.get("displayText") or "") for s in new) // 4 + 1
        turn["tool_calls"] += sum(s["stepCase"] == "TOOL_CALL" for s in new)
        if turn["end_ms"] is None:
            turn["end_ms"] = now_ms()
            self.record(c, "turn", turn["end_ms"] - turn["start_ms"])
        self.save(c)
        self.push(c, [])
        if status == "DONE":
            last = c["steps"][-1]
            self.log_event({"type": "agent_notification", "event": "agent_question" if pending else "prompt_answered",
                            "conversationId": c["id"], "source": c["agentId"], "title": c["title"],
                            "workspace": os.path.basename(c["workspacePath"]),
                            "snippet": pending["snippet"] if pending else last["displayText"][:200],
                            "stepIndex": pending["stepIndex"] if pending else last["stepIndex"]})
        self.log_event({"type": "quota_update", "agent": c["agentId"]})

    def reply(self, c, text, note):
        """The stand-in agent: the steps it answers a prompt with (see the prompt forms at the top)."""
        head, _, rest = text.partition(" ")
        head, rest, ws = head.lower(), rest.strip(), c["workspacePath"]
        if head == "help":
            yield text_step(HELP)
        elif head == "edit":
            m = re.match(r"(.+?):\s*(.*?)\s*=>\s*(.*)", rest, re.S)
            if not m:
                raise BridgeError("Usage: edit PATH: OLD => NEW")
            path, old, new = self.inside(os.path.join(ws, m[1].strip())), m[2], m[3]
            rel = os.path.relpath(path, ws)
            yield thought(f"Looking for {old!r} in {rel}.")
            with open(path, encoding="utf-8") as f:
                if not old or old not in f.read():
                    raise BridgeError(f"{rel} does not contain {old!r}")
            yield {"stepCase": "TOOL_CALL", "tool": "replace_file_content", "toolSummary": f"Edit {rel}",
                   "toolAction": "Editing", "filePath": path, "displayText": f"Replace {old!r} with {new!r} in {rel}",
                   "value": json.dumps({"TargetFile": path, "TargetContent": old, "ReplacementContent": new}),
                   "_pending": {"kind": "edit", "path": path, "old": old, "new": new,
                                "snippet": f"Accept or reject the edit to {rel}"}}
        elif head == "ask":
            q, _, opts = rest.partition("?")
            question = (q.strip() or "Go ahead") + "?"
            yield {"stepCase": "ASK_QUESTION", "displayText": question, "value": question, "isQuestionAnswered": False,
                   "questions": [{"id": "q1", "question": question,
                                  "options": [o.strip() for o in opts.split("|") if o.strip()] or ["Yes", "No"]}],
                   "_pending": {"kind": "question", "snippet": question}}
        elif head == "artifact":
            title, _, body = rest.partition(":")
            title = title.strip() or "Notes"
            path = self.p("conversations", c["id"], "artifacts",
                          (re.sub(r"[^a-z0-9]+", "-", title.lower()).strip("-") or "notes") + ".md")
            prompts = [s["value"] for s in c["steps"] if s["stepCase"] == "USER_INPUT"]
            content = f"# {title}\n\n" + (body.strip() or "Prompts so far:\n\n" + "".join(f"- {t}\n" for t in prompts)) + "\n"
            yield thought(f"Writing the artifact {os.path.basename(path)}.")
            with open(path, "w", encoding="utf-8") as f:
                f.write(content)
            yield {"stepCase": "TOOL_CALL", "tool": "write_to_file", "toolSummary": f"Create {os.path.basename(path)}",
                   "toolAction": "Creating", "filePath": path, "displayText": f"Created {os.path.basename(path)}",
                   "value": json.dumps({"TargetFile": path, "CodeContent": content})}
            yield text_step(f"Wrote the artifact [{title}](file://{path}) ({len(content.encode())} bytes).")
        elif head == "error":
            yield {"stepCase": "ERROR_MESSAGE", "displayText": rest or "Agent error", "value": rest or "Agent error"}
        else:
            files = sorted(os.listdir(ws)) if os.path.isdir(ws) else []
            yield thought(f"Reading a {len(text.split())}-word prompt in {os.path.basename(ws)}.")
            parts = [f"You wrote {count(len(text.split()), 'word')} ({count(len(text), 'character')}){note}."]
            for name in (f for f in files if f.lower() in text.lower() and os.path.isfile(os.path.join(ws, f))):
                with open(os.path.join(ws, name), encoding="utf-8", errors="replace") as f:
                    parts.append(f"{name} has {count(sum(1 for _ in f), 'line')}.")
            parts.append(f"The workspace {os.path.basename(ws)} holds {count(len(files), 'item')}: "
                         f"{', '.join(files[:10]) or 'none'}. Send \"help\" for the prompt forms.")
            yield text_step(" ".join(parts))

    def answered(self, step, answers):
        chosen = "; ".join(f"{q['question']} {answers.get(q['id']) or '(no answer)'}" for q in step["questions"])
        yield text_step(f"You answered: {chosen}. Going ahead with that.")

    def inside(self, path):
        path = os.path.normpath(os.path.join(self.current, path))
        real = os.path.realpath(path)
        for r in map(os.path.realpath, self.roots):
            if real == r or real.startswith(r + os.sep):
                return path
        raise BridgeError(f"{path} is outside the allowed workspaces")

    # ---- bridge messages: b_<type>(client, message) ----

    def bridge_message(self, cl, text):
        m = None
        try:
            m = json.loads(text)
            fn = getattr(self, "b_" + str(m.get("type")), None)
            if not fn:
                raise BridgeError(f"Unknown message type {m.get('type')!r}")
            with self.lock:
                fn(cl, m)
        except Exception as e:
            err = {"type": "error", "message": str(e) or type(e).__name__}
            if isinstance(m, dict) and m.get("conversationId"):
                err["conversationId"] = m["conversationId"]
            cl.send(err)

    def b_request_history(self, cl, m):
        cl.send(self.history(m.get("agentId")))

    def b_search_history(self, cl, m):
        cl.send(self.history(m.get("agentId"), str(m.get("query") or "")))

    def b_subscribe_conversation(self, cl, m):
        c = self.conv(m)
        cl.following = c["id"]
        last = m.get("lastStepIndex")
        last = -1 if last is None else int(last)
        cl.send(self.session_info(c))
        cl.send(self.frame(c, [s for s in c["steps"] if s["stepIndex"] > last][-50:]))

    def b_send_prompt(self, cl, m):
        text = str(m.get("text") or "").strip()
        agent = m.get("agentId") or "antigravity"
        plan = read_json(self.p("plan.json"), {}).get(agent, {})
        if not text:
            raise BridgeError("Empty prompt")
        if agent not in AGENTS or not plan.get("enabled", True):
            raise BridgeError(f"Agent {agent} is unknown or disabled in plan.json")
        model = m.get("model") if m.get("model") not in (None, "", "default") else plan.get("default_model", agent)
        if (m.get("conversationId") or "new") == "new":
            if not self.config().get("gateway", {}).get("allow_cli_new_session_spawn", True):
                raise BridgeError("New sessions are switched off (gateway.allow_cli_new_session_spawn)")
            ws = self.inside(m["workspacePath"]) if m.get("workspacePath") else self.current
            c = {"id": uuid.uuid4().hex[:12], "title": text.splitlines()[0][:60], "agentId": agent, "model": model,
                 "workspacePath": ws, "created_ms": now_ms(), "timestamp": now_ms(), "status": "DONE", "steps": [],
                 "turns": [], "pending": None}
            self.convs[c["id"]] = c
            cl.following = c["id"]
            cl.send(self.session_info(c))
            cl.send(self.history(agent))
        else:
            c = self.conv(m)
            if c["id"] in self.running:
                raise BridgeError("The agent is still replying in this conversation")
            c["model"], c["pending"], cl.following = model, None, c["id"]
        self.save(c)
        note = ""
        if m.get("imageBase64"):
            raw, mime = base64.b64decode(m["imageBase64"]), m.get("imageMimeType") or "image/png"
            with open(self.p("conversations", c["id"], f"image-{len(c['steps'])}.{mime.split('/')[-1]}"), "wb") as f:
                f.write(raw)
            note = f", with a {len(raw)}-byte {mime} image"
        context = sum(len(s.get("displayText") or "") for s in c["steps"]) // 4
        self.start(c)
        user = self.add_step(c, {"stepCase": "USER_INPUT", "displayText": text, "value": text})
        turn = dict({k + "_tokens": 0 for k in KINDS}, userStepIndex=user["stepIndex"], start_ms=now_ms(),
                    end_ms=None, model=model, tool_calls=0)
        turn.update(input_tokens=len(text) // 4 + 1, cache_write_5m_tokens=len(text) // 4 + 1, cache_read_tokens=context)
        c["turns"].append(turn)
        self.log_event({"type": "quota_update", "agent": agent})
        threading.Thread(target=self.run, args=(c, self.reply(c, text, note), turn), daemon=True).start()

    def b_cancel(self, cl, m):
        c = self.conv(m)
        if c["id"] in self.running:
            self.running[c["id"]].set()  # the reply's thread stops and sends CANCELLED
        else:
            c["pending"], c["status"] = None, "CANCELLED"
            self.save(c)
            cl.send(self.frame(c, []))

    def b_accept_edits(self, cl, m, accept=True):
        c = self.conv(m)
        p = c.get("pending")
        if not p or p["kind"] != "edit" or c["id"] in self.running:
            raise BridgeError("No pending edit in this conversation")
        rel = os.path.relpath(p["path"], c["workspacePath"])
        msg = f"Rejected the edit; {rel} is unchanged."
        if accept:
            path = self.inside(p["path"])
            with open(path, encoding="utf-8") as f:
                content = f.read()
            msg = f"Could not apply the edit: {rel} no longer contains the target text."
            if p["old"] in content:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(content.replace(p["old"], p["new"], 1))
                msg = f"Applied the edit to {rel}."
        c["pending"], c["status"], cl.following = None, "DONE", c["id"]
        self.add_step(c, text_step(msg))

    def b_reject_edits(self, cl, m):
        self.b_accept_edits(cl, m, accept=False)

    def b_answer_question(self, cl, m):
        c = self.conv(m)
        p, idx = c.get("pending"), m.get("stepIndex")
        if not p or p["kind"] != "question" or p["stepIndex"] != idx or c["id"] in self.running:
            raise BridgeError(f"No open question at step {idx}")
        answers = {r.get("questionId"): r.get("answer") for r in m.get("responses") or []}
        step = c["steps"][idx]
        step["isQuestionAnswered"], step["text"] = True, "; ".join(str(a) for a in answers.values())
        c["pending"], cl.following = None, c["id"]
        self.start(c)
        self.push(c, [step])
        threading.Thread(target=self.run, args=(c, self.answered(step, answers), c["turns"][-1]), daemon=True).start()

    def b_list_artifacts(self, cl, m):
        c = self.conv(m)
        d, arts = self.p("conversations", c["id"], "artifacts"), []
        for name in sorted(os.listdir(d)) if os.path.isdir(d) else []:
            with open(os.path.join(d, name), encoding="utf-8", errors="replace") as f:
                title = f.readline().lstrip("#").strip() or name
            arts.append({"path": os.path.join(d, name), "name": name, "title": title,
                         "size": os.path.getsize(os.path.join(d, name))})
        cl.send({"type": "artifacts_list", "conversationId": c["id"], "artifacts": arts})

    def b_read_artifact(self, cl, m):
        c = self.conv(m)
        d = os.path.realpath(self.p("conversations", c["id"], "artifacts"))
        path = os.path.realpath(os.path.join(d, m.get("path") or ""))
        if os.path.dirname(path) != d or not os.path.isfile(path):
            raise BridgeError(f"No artifact {m.get('path')} in this conversation")
        with open(path, encoding="utf-8", errors="replace") as f:
            cl.send({"type": "artifact_content", "conversationId": c["id"], "path": m["path"], "content": f.read()})

    def b_load_older_steps(self, cl, m):
        c = self.conv(m)
        before, limit = max(0, int(m.get("beforeStepIndex") or 0)), int(m.get("limit") or 50)
        cl.send(self.frame(c, c["steps"][max(0, before - limit):before]))

    def b_list_agents(self, cl, m):
        plan = read_json(self.p("plan.json"), {})
        cl.send({"type": "agents_list", "agents": [{"id": a, "name": n, "online": plan.get(a, {}).get("enabled", False)}
                                                   for a, n in AGENTS.items()]})

    def b_list_directory(self, cl, m):
        c = self.convs.get(m.get("conversationId"))
        ws = c["workspacePath"] if c else self.current
        d = self.inside(m.get("path") or ws)
        if not os.path.isdir(d):
            raise BridgeError(f"{d} is not a folder")
        entries = [{"path": os.path.join(d, e.name), "name": e.name, "isDirectory": e.is_dir(),
                    "size": 0 if e.is_dir() else e.stat().st_size}
                   for e in sorted(os.scandir(d), key=lambda e: (not e.is_dir(), e.name.lower()))]
        cl.send({"type": "directory_listing", "path": d, "entries": entries, "workspace": ws,
                 "allowedWorkspaces": self.roots})

    def b_read_file(self, cl, m):
        path = self.inside(m.get("path") or "")
        if not os.path.isfile(path):
            raise BridgeError(f"{path} is not a file")
        with open(path, encoding="utf-8", errors="replace") as f:
            cl.send({"type": "file_content", "path": path, "content": f.read(),
                     "language": LANGS.get(path.rsplit(".", 1)[-1].lower(), "text")})

    def b_write_file(self, cl, m):
        path = self.inside(m.get("path") or "")
        try:
            with open(path, "w", encoding="utf-8") as f:
                f.write(str(m.get("content") or ""))
            cl.send({"type": "file_written", "path": path, "ok": True})
        except OSError as e:
            cl.send({"type": "file_written", "path": path, "ok": False, "error": str(e)})

    def b_change_workspace(self, cl, m):
        path = self.inside(m.get("path") or "")
        if not os.path.isdir(path):
            raise BridgeError(f"{path} is not a folder")
        self.current = path
        cl.send({"type": "workspace_changed", "path": path, "allowedWorkspaces": self.roots})


class WsClient:
    """One bridge connection: RFC 6455 framing over the socket the HTTP upgrade left us."""

    def __init__(self, sock, rfile):
        self.sock, self.rfile, self.wlock, self.following, self.open = sock, rfile, threading.Lock(), None, True

    def write(self, op, data):
        n = len(data)
        head = (struct.pack("!BB", 0x80 | op, n) if n < 126 else struct.pack("!BBH", 0x80 | op, 126, n)
                if n < 65536 else struct.pack("!BBQ", 0x80 | op, 127, n))
        with self.wlock:
            try:
                if self.open:
                    self.sock.sendall(head + data)
            except OSError:
                self.open = False

    def send(self, obj):
        self.write(1, json.dumps(obj).encode())

    def read(self, n):
        data = self.rfile.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def serve(self, store):
        message = b""
        while True:
            b1, b2 = self.read(2)
            n = b2 & 0x7F
            if n == 126:
                n = struct.unpack("!H", self.read(2))[0]
            elif n == 127:
                n = struct.unpack("!Q", self.read(8))[0]
            mask = self.read(4) if b2 & 0x80 else b""
            data = self.read(n)
            if mask:
                data = (int.from_bytes(data, "big") ^ int.from_bytes((mask * (n // 4 + 1))[:n], "big")).to_bytes(n, "big")
            op = b1 & 0x0F
            if op == 8:  # close: answer with the same code, then end
                self.write(8, data[:2])
                return
            if op == 9:
                self.write(10, data)
            elif op in (0, 1):
                message = data if op == 1 else message + data
                if b1 & 0x80:
                    store.bridge_message(self, message.decode("utf-8", "replace"))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if S.verbose:
            super().log_message(fmt, *args)

    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    def route(self, method):
        u = urlparse(self.path)
        path = u.path.rstrip("/") or "/"
        try:
            n = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(n) or b"{}") if n else {}
            if (method, path) == ("POST", "/api/mobile/pair"):
                return self.reply(*S.pair(body if isinstance(body, dict) else {}))
            if not S.authorized(self.headers):
                return self.reply(401, {"error": "Missing or invalid token"})
            since = int(parse_qs(u.query).get("since", ["0"])[0] or 0)
            gets = {"/api/status": S.status, "/api/monitors": S.monitors, "/api/telemetry/overview": S.overview,
                    "/api/config": S.config_reply, "/api/mobile/notifications": lambda: S.notifications(since),
                    "/sse": self.sse, "/bridge": self.bridge}
            if method == "GET" and path in gets:
                result = gets[path]()
                return result is not None and self.reply(200, result)
            if method in ("PATCH", "POST") and path == "/api/config":
                return self.reply(*S.patch_config(body))
            if method == "POST" and path == "/api/telemetry/prune":
                return self.reply(200, S.prune(body))
            self.reply(404, {"error": f"No route {method} {path}"})
        except ValueError as e:
            self.reply(400, {"error": f"Bad request: {e}"})

    def sse(self):
        q = queue.Queue()
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        S.sse.add(q)
        try:
            self.wfile.write(b": connected\n\n")
            while True:
                try:
                    ev = q.get(timeout=15)
                    chunk = f"event: {ev['type']}\ndata: {json.dumps(ev)}\n\n"
                except queue.Empty:
                    chunk = ": keepalive\n\n"
                self.wfile.write(chunk.encode())
                self.wfile.flush()
        except OSError:
            pass
        finally:
            S.sse.discard(q)

    def bridge(self):
        key = self.headers.get("Sec-WebSocket-Key")
        if "websocket" not in (self.headers.get("Upgrade") or "").lower() or not key:
            return self.reply(400, {"error": "WebSocket upgrade expected"})
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          f"Sec-WebSocket-Accept: {accept}\r\n\r\n").encode())
        self.close_connection = True
        ws = WsClient(self.connection, self.rfile)
        S.clients.add(ws)
        try:
            ws.serve(S)
        except (EOFError, OSError):
            pass
        finally:
            ws.open = False
            S.clients.discard(ws)


def main():
    global S
    ap = argparse.ArgumentParser(description="Stand-in for the aimon monitoring server and its bridge.")
    ap.add_argument("--port", type=int, default=3883)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    ap.add_argument("--workspace", action="append")
    ap.add_argument("--secret")
    ap.add_argument("--step-delay", type=float, default=0.4)
    ap.add_argument("--verbose", action="store_true")
    a = ap.parse_args()
    S = Store(a)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    base = f"http://127.0.0.1:{a.port}"
    print(f"aimon stand-in on {base} (data {S.dir})\npairing secret: {S.secret}\n"
          f"pair link:      aimon://pair?host=127.0.0.1&port={a.port}&secret={quote(S.secret)}\n"
          f"connect link:   antimatter://connect?url={quote(base, safe='')}&token={quote(S.link_token)}\n"
          f"token:          {S.link_token}\nworkspaces:     {', '.join(S.roots)}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
