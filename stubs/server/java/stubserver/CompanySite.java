// Stand-in for the advisor's company site ({COMPANY_WEBSITE}/finnsys/app/): the OTP login
// (master.login.asp) and master.service.asp, which answers only a log/pwd pair that a login handed
// out and passes the call to the handler registered for its svc (StubServer.service).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

/**
 * Routes both pages through the shared StubServer. A login with a valid OTP stores one usr/pwd per
 * investor in s.logins and reuses that pair on later logins. master.service.asp looks the pair up,
 * puts it on r.login and only then calls the svc handler, so the handlers registered here find the
 * investor through it.
 */
class CompanySite {

    static void register(StubServer s) {
        s.route("/finnsys/app/master.login.asp", r -> login(s, r));
        s.route("/finnsys/app/master.service.asp", r -> {
            StubServer.Handler h = s.services.get(r.param("svc"));
            r.login = s.login(r.param("log"), r.param("pwd"));
            return r.login == null ? fail("Invalid session") : h == null ? fail("Unknown service") : h.handle(r);
        });
        s.service("gettxngw", r -> gateway(s, r));
        s.service("home", r -> home(s, r));
        s.service("family", r -> family(s, r));
        s.service("msgtoclient", r -> {
            s.list("messages").add(obj("invid", str(r.login, "invid"), "msgtyp", r.param("msgtyp"),
                    "ntitle", r.param("ntitle"), "nbody", r.param("nbody")));
            return obj("code", 1, "message", "Message sent");
        });
    }

    /** Without otp: sends a new OTP to a registered mobile. With otp: hands out a login per investor on it. */
    private static Object login(StubServer s, Request r) {
        String mob = r.param("mob");
        List<JsonObject> investors = s.where("investors", "mobile", mob);
        if (r.param("otp") == null) {
            if (investors.isEmpty()) {
                return fail("This mobile number is not registered with your advisor.");
            }
            s.newOtp(mob);
            String email = str(investors.get(0), "invemail");
            return obj("code", 1, "message", "OTP sent", "email", "-".equals(email) ? "" : email);
        }
        if (!s.useOtp(mob, r.param("otp"))) {
            return fail("Invalid OTP");
        }
        JsonArray results = new JsonArray();
        for (JsonObject inv : investors) {
            String invid = str(inv, "invid");
            JsonObject l = s.logins.get("u" + invid);
            if (l == null) {
                l = obj("usr", "u" + invid, "pwd", s.token(), "invid", invid);
                s.logins.put("u" + invid, l);
            }
            results.add(obj("invid", invid, "usr", str(l, "usr"), "pwd", str(l, "pwd"), "kycstat", str(inv, "kycstat"),
                    "invname", str(inv, "invname"), "invemail", str(inv, "invemail"), "invdob", str(inv, "invdob"), "invpan", str(inv, "invpan")));
        }
        return obj("code", 1, "results", results);
    }

    /** The advisor's transaction gateway with its credentials, and the investor's accounts on each gateway. */
    private static Object gateway(StubServer s, Request r) {
        JsonObject inv = s.investor(r);
        JsonObject adv = inv == null ? null : s.find("advisors", "ARN", str(inv, "arn"));
        if (adv == null || !adv.has("gateway")) {
            return fail("Transaction gateway not found");
        }
        JsonObject gw = adv.getAsJsonObject("gateway").deepCopy();
        gw.add("INV_IIN_LIST", accounts(s, "iins", inv));
        gw.add("INV_CAN_LIST", accounts(s, "cans", inv));
        gw.add("INV_CODE_LIST", accounts(s, "bsecodes", inv));
        JsonArray results = new JsonArray();
        results.add(gw);
        return obj("code", 1, "results", results);
    }

    /** The investor's accounts in one list (iins, cans, bsecodes), each with INV_NAME. */
    static JsonArray accounts(StubServer s, String key, JsonObject inv) {
        JsonArray out = new JsonArray();
        for (JsonObject a : s.where(key, "INV_ID", str(inv, "invid"))) {
            JsonObject c = a.deepCopy();
            c.addProperty("INV_NAME", str(inv, "invname"));
            out.add(c);
        }
        return out;
    }

    /** The home screen's flags and counts for the investor. */
    private static Object home(StubServer s, Request r) {
        JsonObject inv = s.investor(r);
        if (inv == null) {
            return fail("Investor not found");
        }
        JsonObject adv = s.find("advisors", "ARN", str(inv, "arn"));
        String invid = str(inv, "invid");
        return obj("code", 1, "allowswitch", str(adv, "allowswitch"), "allowsell", str(adv, "allowsell"),
                "inv_iin_list", ids(s, "iins", invid, "IIN"), "inv_can_list", ids(s, "cans", invid, "CAN_ID"),
                "inv_code_list", ids(s, "bsecodes", invid, "CODE"),
                "goal", String.valueOf(s.where("goals", "invid", invid).size()),
                "cart", String.valueOf(s.where("cart", "invid", invid).size()),
                "risk_name", str(inv, "risk_name"), "risk_id", str(inv, "risk_id"));
    }

    /** The family group the investor is in: its id, head and members (invid, invname). */
    private static Object family(StubServer s, Request r) {
        JsonObject inv = s.investor(r);
        for (JsonElement e : s.list("groups")) {
            JsonObject g = e.getAsJsonObject();
            if (inv != null && g.getAsJsonArray("members").contains(inv.get("invid"))) {
                JsonArray members = new JsonArray();
                for (JsonElement m : g.getAsJsonArray("members")) {
                    members.add(obj("invid", m.getAsString(), "invname", str(s.find("investors", "invid", m.getAsString()), "invname")));
                }
                return obj("code", 1, "group_id", str(g, "group_id"), "head", str(g, "head"), "members", members);
            }
        }
        return fail("No family group");
    }

    private static JsonArray ids(StubServer s, String key, String invid, String field) {
        JsonArray out = new JsonArray();
        for (JsonObject a : s.where(key, "INV_ID", invid)) {
            out.add(str(a, field));
        }
        return out;
    }
}
