#!/usr/bin/env python3
"""Stand-in for the app's caller service, which can't be had here.

It answers every path under /aapkacaller/crowdcaller/ that the app calls, in the reply formats
that the app's parsers read, from the data in caller_service.json beside it. What it is told
(new users, verified OTPs, changed passwords, device ids) it keeps in memory while it runs.
The OTP that the real service would send by SMS is printed on this server's output.

    python3 stubs/caller_service.py PORT

It listens on 127.0.0.1:PORT; point CommonUtilities.BASE_URL at http://127.0.0.1:PORT/aapkacaller/.
"""
import html
import json
import os
import random
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PREFIX = "/aapkacaller/crowdcaller/"

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "caller_service.json")) as f:
    DATA = json.load(f)
USERS = DATA["users"]


def find_user(**match):
    return next((u for u in USERS if all(str(u.get(k)) == str(v) for k, v in match.items())), None)


def form_json(form, field):
    try:
        return json.loads(form.get(field, [""])[0])
    except ValueError:
        return {}


def state_data(params, form):
    return {"state": DATA["states"]}


def district_data(params, form):
    districts = DATA["districts"].get(params.get("id_state"), [])
    return {"district": districts} if districts else "0"


def assembly_data(params, form):
    return {"assembly": DATA["assemblies"].get(params.get("id_district"), [])}


def register(params, form):
    data = form_json(form, "registerdata")
    phone = str(data.get("phone_no", "")).strip()
    if not str(data.get("first_name", "")).strip() or not phone or not str(data.get("password", "")).strip():
        return "2"
    if find_user(phone_no=phone):
        return "0"
    creator = int(data.get("id_user") or 0)
    user = dict(data, id_user=max(u["id_user"] for u in USERS) + 1, phone_no=phone,
                user_type=int(data.get("user_type") or 0), created_by=creator, verified=creator != 0)
    USERS.append(user)
    if creator != 0:
        return "1@@@%d@@@User %s is added." % (user["id_user"], phone)
    user["otp"] = "%04d" % random.randint(0, 9999)
    print("SMS to %s: your OTP is %s" % (phone, user["otp"]), flush=True)
    return "%d@@@%s" % (user["id_user"], phone)


def verify_user(params, form):
    data = form_json(form, "verifydata")
    user = find_user(otp=str(data.get("otp", "")).strip(), verified=False)
    if user is None:
        return "2"
    user["verified"] = True
    del user["otp"]
    return "1@@@Your mobile number %s is verified. You can log in now." % user["phone_no"]


def login(params, form):
    data = form_json(form, "logindata")
    user = find_user(phone_no=data.get("phone_no", ""), password=data.get("password", ""), verified=True)
    if user is None:
        return "0"
    user["device_id"] = data.get("device_id", "")
    return {"userdata": [{"id_user": str(user["id_user"]), "user_type": str(user["user_type"])}]}


def change_password(params, form):
    data = form_json(form, "changepwd")
    user = find_user(id_user=data.get("id_user", ""))
    if user is None or user["password"] != data.get("old_pwd"):
        return "Old password is not correct."
    if data.get("new_pwd") != data.get("retype_new_pwd"):
        return "New password and retyped password differ."
    user["password"] = data["new_pwd"]
    return "1"


def random_user(params, form):
    return {"userdata": [random.choice(DATA["citizens"])]} if DATA["citizens"] else "0"


def caller_status(params, form):
    calls = [c for c in DATA["calls"] if str(c["id_user"]) == params.get("id_user")]
    status = {}
    for kind in ("connected", "missed"):
        days = [c["days_ago"] for c in calls if c["status"] == kind]
        status[kind + "_call_yet"] = str(len(days))
        status[kind + "_call_yesterday"] = str(days.count(1))
        status[kind + "_call_today"] = str(days.count(0))
    return {"userstatus": [status]}


def user_list(verified):
    def page(params, form):
        me = find_user(id_user=params.get("id_user"))
        rows = [u for u in USERS if me is not None and u.get("verified") == verified
                and (u.get("created_by") == me["id_user"] or u.get("ref_by_phone") == me["phone_no"])]
        title = "Approved users" if verified else "Users waiting for approval"
        cells = "".join("<tr><td>%s %s</td><td>%s</td></tr>" % tuple(
            html.escape(str(u.get(k, ""))) for k in ("first_name", "last_name", "phone_no")) for u in rows)
        return ("<html><body><h3>%s</h3><table>%s</table>%s</body></html>"
                % (title, cells, "" if rows else "<p>No users.</p>"))
    return page


ROUTES = {
    "stateData": state_data, "districtData": district_data, "assemblyData": assembly_data,
    "register": register, "verifyUser": verify_user, "login": login, "changePassword": change_password,
    "getRandomUser": random_user, "callerStatus": caller_status,
    "approvedUserList": user_list(True), "nonApprovedUserList": user_list(False),
}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        path = self.path.split("?")[0]
        parts = path[len(PREFIX):].strip("/").split("/") if path.startswith(PREFIX) else [""]
        route = ROUTES.get(parts[0])
        if route is None:
            self.send_error(404)
            return
        params = dict(zip(parts[1::2], parts[2::2]))
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8")) if length else {}
        reply = route(params, form)
        body = (reply if isinstance(reply, str) else json.dumps(reply)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ("text/html" if body.startswith(b"<html") else "text/plain") + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = answer


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("caller service stand-in on http://127.0.0.1:%d/aapkacaller/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
