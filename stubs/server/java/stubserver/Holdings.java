// Stand-in for the company site's holdings and goals services and the vendor site's NAV lookup: the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

/**
 * Registers services that read and change the shared holdings, goals and cart lists in place.
 * goalmapping tags a holding with a gid, and deletegoal clears those tags again. Each holdings row
 * is recomputed from its scheme's NAV on every call, so a target's value always follows the
 * current holdings.
 */
class Holdings {

    static void register(StubServer s) {
        s.service("myinvestments", r -> {
            JsonArray results = new JsonArray();
            for (JsonObject h : holdings(s, r)) {
                if ((r.param("schemeid") == null || r.param("schemeid").equals(str(h, "schemeid")))
                        && (r.param("folio") == null || r.param("folio").equals(str(h, "folio")))) {
                    results.add(row(s, h));
                }
            }
            return obj("code", results.size() == 0 ? 0 : 1, "results", results);
        });
        s.service("invfoliomaster", r -> {
            JsonArray results = new JsonArray();
            List<String> seen = new ArrayList<>();
            for (JsonObject h : holdings(s, r)) {
                String amc = str(scheme(s, h), "AMC_ID");
                if (!seen.contains(amc + str(h, "folio"))) {
                    seen.add(amc + str(h, "folio"));
                    results.add(obj("investor_name", str(s.find("investors", "invid", str(h, "invid")), "invname"), "joint_name1", str(h, "joint_name1"),
                            "joint_name2", str(h, "joint_name2"), "amcid", amc, "folio", str(h, "folio")));
                }
            }
            return obj("code", results.size() == 0 ? 0 : 1, "results", results);
        });
        s.route("/mftools/json/finnsysnav.asp", r -> {
            JsonObject sc = s.find("schemes", "SCHM_ID", r.param("sid")), past = s.find("navHistory", "SCHM_ID", r.param("sid"));
            if (sc == null || past == null) {
                return fail("No NAV history for scheme " + r.param("sid"));
            }
            double max = Double.parseDouble(str(sc, "NAV")), min = max;
            for (JsonElement n : past.getAsJsonArray("navs")) {
                max = Math.max(max, n.getAsDouble());
                min = Math.min(min, n.getAsDouble());
            }
            return obj("code", 1, "Max_Nav", max, "Min_Nav", min, "Risk_Name", str(sc, "RISK_NAME"));
        });
        s.service("goalmapping", r -> {
            JsonObject goal = goal(s, r);
            for (JsonObject h : holdings(s, r)) {
                if (goal != null && str(h, "folio").equals(r.param("folio")) && str(h, "schemeid").equals(r.param("scheme_id"))) {
                    h.addProperty("gid", str(goal, "gid"));
                    return obj("code", 1, "message", "Mapped to " + str(goal, "gname"));
                }
            }
            return fail("No such target or holding");
        });
        s.service("mygoals", r -> {
            JsonArray results = new JsonArray();
            for (JsonObject g : s.where("goals", "invid", str(s.investor(r), "invid"))) {
                results.add(goalRow(s, g));
            }
            return obj("code", 1, "results", results);
        });
        s.service("getgoal", r -> {
            JsonObject g = goal(s, r);
            JsonArray results = new JsonArray();
            if (g != null) {
                results.add(goalRow(s, g));
            }
            return g == null ? fail("No such target") : obj("code", 1, "results", results);
        });
        s.service("setgoal", r -> {
            if (r.param("gname") == null || r.param("gname").trim().isEmpty() || !(number(r.param("gamount")) > 0)
                    || !(number(r.param("gyear")) >= Year.now().getValue())) {
                return fail("Give the target a name, an amount and a year from now on");
            }
            JsonObject g = r.param("gid") == null ? null : goal(s, r);
            if (g == null) {
                int id = 1;
                for (JsonElement e : s.list("goals")) {
                    id = Math.max(id, (int) number(str(e.getAsJsonObject(), "gid")) + 1);
                }
                g = obj("gid", String.valueOf(id), "invid", str(s.investor(r), "invid"));
                s.list("goals").add(g);
            }
            for (String f : new String[]{"gtype", "gname", "gamount", "gyear"}) {
                g.addProperty(f, r.param(f) == null ? str(g, f) : r.param(f).trim());
            }
            return obj("code", 1, "gid", str(g, "gid"), "message", "Target saved");
        });
        s.service("deletegoal", r -> {
            JsonObject g = goal(s, r);
            if (g == null) {
                return fail("No such target");
            }
            s.list("goals").remove(g);
            for (JsonElement h : s.list("holdings")) {
                if (str(g, "gid").equals(str(h.getAsJsonObject(), "gid"))) {
                    h.getAsJsonObject().remove("gid");
                }
            }
            return obj("code", 1, "message", "Target deleted");
        });
        s.service("goalinvestments", r -> {
            JsonObject g = goal(s, r);
            JsonArray results = new JsonArray();
            for (JsonObject h : holdings(s, r)) {
                if (g != null && str(g, "gid").equals(str(h, "gid"))) {
                    results.add(row(s, h));
                }
            }
            return g == null ? fail("No such target") : obj("code", 1, "results", results);
        });
        s.service("addcartredemption", r -> addToCart(s, r, "R"));
        s.service("addcartswitch", r -> addToCart(s, r, "W"));
    }

    /** The holdings of the investor a call is about, or of every member of its group_id. */
    private static List<JsonObject> holdings(StubServer s, Request r) {
        JsonObject group = s.find("groups", "group_id", r.param("group_id"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.list("holdings")) {
            String invid = str(e.getAsJsonObject(), "invid");
            if (group != null ? group.getAsJsonArray("members").toString().contains("\"" + invid + "\"") : invid.equals(str(s.investor(r), "invid"))) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonObject scheme(StubServer s, JsonObject h) {
        return s.find("schemes", "SCHM_ID", str(h, "schemeid"));
    }

    /** One holding as the holdings list shows it: its scheme's details, value at the NAV, gain, yearly return since purdate, last deal, live SIP/STP/SWP and target. */
    private static JsonObject row(StubServer s, JsonObject h) throws Exception {
        JsonObject sc = scheme(s, h);
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        double units = number(str(h, "units")), cost = number(str(h, "purcost")), value = units * number(str(sc, "NAV"));
        String cagr = "-", last = str(h, "purdate");
        if (cost > 0 && value > 0) {
            double years = (f.parse(str(sc, "NAV_DATE")).getTime() - f.parse(str(h, "purdate")).getTime()) / (365.25 * 86400000d);
            cagr = String.format(Locale.ENGLISH, "%.2f%%", (Math.pow(value / cost, 1 / Math.max(years, 1)) - 1) * 100);
        }
        for (JsonObject t : s.where("transactions", "invid", str(h, "invid"))) {
            if (same(t, h) && f.parse(str(t, "trxdate")).after(f.parse(last))) {
                last = str(t, "trxdate");
            }
        }
        List<String> live = new ArrayList<>();
        for (JsonObject p : s.where("sips", "active", "1")) {
            if (same(p, h) && str(p, "invid").equals(str(h, "invid"))) {
                live.add(str(p, "type"));
            }
        }
        return obj("invname", str(s.find("investors", "invid", str(h, "invid")), "invname"), "folio", str(h, "folio"), "actualfolio", str(h, "folio"),
                "schemeid", str(h, "schemeid"), "schemename", str(sc, "SCHEME_NAME"), "amc_id", str(sc, "AMC_ID"), "currnav", str(sc, "NAV"),
                "currnavdate", str(sc, "NAV_DATE"), "change", sc.get("CHANGE"), "schemeobj", str(sc, "SCHM_OBJ"), "riskname", str(sc, "RISK_NAME"),
                "assettype", str(sc, "ASSET_TYPE"), "assettypeid", str(sc, "ASSET_TYPE_ID"), "schemetype", str(sc, "SCHEME_TYPE"),
                "schemetypeid", str(sc, "SUB_ASSET_ID"), "balunits", String.format(Locale.ENGLISH, "%.3f", units),
                "purcost", String.format(Locale.ENGLISH, "%,.2f", cost), "currval", String.format(Locale.ENGLISH, "%,.2f", value),
                "pl", String.format(Locale.ENGLISH, "%,.2f", value - cost), "cagr", cagr, "xirr", cagr, "stdt", str(h, "purdate"),
                "lasttxndate", last, "sip", live.contains("SIP"), "stp", live.contains("STP"), "swp", live.contains("SWP"),
                "gname", str(s.find("goals", "gid", str(h, "gid")), "gname"));
    }

    private static boolean same(JsonObject a, JsonObject b) {
        return str(a, "folio").equals(str(b, "folio")) && str(a, "schemeid").equals(str(b, "schemeid"));
    }

    /** The target named by gid, when it belongs to the investor the call is about. */
    private static JsonObject goal(StubServer s, Request r) {
        JsonObject g = s.find("goals", "gid", r.param("gid"));
        return g != null && str(g, "invid").equals(str(s.investor(r), "invid")) ? g : null;
    }

    /** A target with the value of the holdings mapped to it. */
    private static JsonObject goalRow(StubServer s, JsonObject g) throws Exception {
        double value = 0;
        for (JsonElement e : s.list("holdings")) {
            if (str(g, "gid").equals(str(e.getAsJsonObject(), "gid"))) {
                value += number(str(row(s, e.getAsJsonObject()), "currval").replace(",", ""));
            }
        }
        JsonObject out = g.deepCopy();
        out.remove("invid");
        out.addProperty("currval", String.format(Locale.ENGLISH, "%,.2f", value));
        return out;
    }

    /** A sell (R) or switch (W) line in the investor's cart, within what the folio holds of the scheme. */
    private static Object addToCart(StubServer s, Request r, String type) {
        JsonObject inv = s.investor(r);
        JsonObject held = null;
        for (JsonObject h : holdings(s, r)) {
            JsonObject sc = scheme(s, h);
            for (String gw : new String[]{"NSE", "MFU", "BSE"}) {
                if (str(h, "folio").equals(r.param("folio")) && !str(sc, gw + "_SCHEME_CODE").isEmpty() && str(sc, gw + "_SCHEME_CODE").equals(r.param("prod_code"))) {
                    held = h;
                }
            }
        }
        boolean all = "Y".equals(r.param("all_units"));
        double amount = number(r.param("txn_amount")), units = number(r.param("txn_units"));
        if (inv == null || held == null) {
            return fail("The folio does not hold this scheme");
        }
        if (!all && !(amount > 0) && !(units > 0)) {
            return fail("Give an amount, units or all units");
        }
        if (units > number(str(held, "units")) || amount > number(str(held, "units")) * number(str(scheme(s, held), "NAV"))) {
            return fail("More than the folio holds");
        }
        if ("W".equals(type) && (r.param("tgt_prod_code") == null || r.param("tgt_prod_code").isEmpty())) {
            return fail("Choose the scheme to switch to");
        }
        int id = 1;
        for (JsonElement e : s.list("cart")) {
            id = Math.max(id, (int) number(str(e.getAsJsonObject(), "id")) + 1);
        }
        JsonObject line = obj("invid", str(inv, "invid"), "id", String.valueOf(id), "sub_txn_type", type);
        for (String f : new String[]{"prod_code", "prod_name", "tgt_prod_code", "tgt_prod_name", "amc_code", "folio", "txn_amount", "txn_units",
                "all_units", "reinv_flag", "tgt_reinv_flag", "pur_type", "sip_st_date", "sip_en_date", "sip_freq", "sip_day"}) {
            line.addProperty(f, r.param(f) == null ? "" : r.param(f));
        }
        s.list("cart").add(line);
        return obj("code", 1, "message", "Added to cart", "id", String.valueOf(id));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.replace(",", ""));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }
}
