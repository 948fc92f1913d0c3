// Stand-in for the vendor site's scheme masters and scheme search, and the company site's cart services: the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Schemes {

    static void register(StubServer s) {
        s.route("/mftools/json/api.master.php", r -> {
            String key = "1".equals(r.param("master_typ")) ? "amcs" : "2".equals(r.param("master_typ")) ? "assetTypes"
                    : "3".equals(r.param("master_typ")) ? "subAssets" : null;
            return key == null ? obj("code", 1, "message", "Unknown master_typ") : obj("code", 0, "result", s.list(key));
        });
        s.route("/mftools/json/master.scheme.php", r -> schemes(s, r));
        s.service("addcartlumpsum", r -> addLine(s, r, "N"));
        s.service("addcartsip", r -> addLine(s, r, "S"));
        s.service("getcart", r -> {
            JsonArray results = new JsonArray();
            for (JsonObject line : s.where("cart", "invid", str(s.investor(r), "invid"))) {
                JsonObject out = line.deepCopy();
                out.remove("invid");
                results.add(out);
            }
            return obj("code", 1, "results", results);
        });
        s.service("deletecart", r -> {
            List<String> ids = Arrays.asList(String.valueOf(r.param("del")).split("\\s*,\\s*"));
            int before = s.list("cart").size();
            for (JsonObject line : s.where("cart", "invid", str(s.investor(r), "invid"))) {
                if (ids.contains(str(line, "id"))) {
                    s.list("cart").remove(line);
                }
            }
            return obj("code", 1, "message", (before - s.list("cart").size()) + " item(s) deleted from the cart");
        });
        s.nse("IIN_DETAILS", r -> iinDetails(s, r));
    }

    /** A lumpsum (N) or SIP (S) line for the investor, for the scheme's code on the advisor's gateway. */
    private static Object addLine(StubServer s, Request r, String type) {
        JsonObject inv = s.investor(r);
        JsonObject sc = s.find("schemes", "SCHM_ID", r.param("sid"));
        JsonObject adv = inv == null ? null : s.find("advisors", "ARN", str(inv, "arn"));
        String gw = adv == null ? "" : str(adv.getAsJsonObject("gateway"), "GWNAME");
        if (inv == null || sc == null) {
            return fail(inv == null ? "Investor not found" : "Scheme not found");
        }
        if (!"Y".equals(str(sc, "N".equals(type) ? "PURCHASE_ALLOWED" : "SIP_ALLOWED")) || str(sc, gw + "_SCHEME_CODE").isEmpty()) {
            return fail(("N".equals(type) ? "Lumpsum purchase" : "SIP") + " is not allowed for " + str(sc, "SCHEME_NAME") + " on " + gw);
        }
        String amount = String.valueOf(r.param("amount")).trim();
        if (!amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
            return fail("Please enter a valid amount");
        }
        String freq = "", day = "", start = "", end = "";
        if ("S".equals(type)) {
            freq = String.valueOf(r.param("sip_freq"));
            day = String.valueOf(r.param("sip_day"));
            start = String.valueOf(r.param("sip_st_date"));
            end = String.valueOf(r.param("sip_en_date"));
            Date from = date(start), to = date(end);
            if (!Arrays.asList("WD", "OM", "Q", "H", "Y").contains(freq) || !day.matches("[1-9]|1\\d|2[0-8]") || from == null || to == null || !to.after(from)) {
                return fail("Please enter a valid SIP frequency, day and period");
            }
        }
        int id = 0;
        for (JsonElement e : s.list("cart")) {
            String n = str(e.getAsJsonObject(), "id");
            id = n.matches("\\d{1,9}") ? Math.max(id, Integer.parseInt(n)) : id;
        }
        String folio = r.param("folio") == null ? "" : r.param("folio");
        JsonObject amc = s.find("amcs", "AMC_ID", str(sc, "AMC_ID"));
        s.list("cart").add(obj("invid", str(inv, "invid"), "id", String.valueOf(id + 1), "sub_txn_type", type,
                "prod_code", str(sc, gw + "_SCHEME_CODE"), "prod_name", str(sc, "SCHEME_NAME"), "tgt_prod_code", "", "tgt_prod_name", "",
                "amc_code", str(amc, "AMC_CODE"), "folio", folio, "txn_amount", amount, "txn_units", "", "all_units", "N",
                "reinv_flag", str(sc, "REINVEST_TAG"), "tgt_reinv_flag", "", "pur_type", folio.isEmpty() ? "F" : "A",
                "sip_st_date", start, "sip_en_date", end, "sip_freq", freq, "sip_day", day));
        return obj("code", 1, "message", "Added to cart", "id", String.valueOf(id + 1));
    }

    private static Date date(String text) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        f.setLenient(false);
        try {
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** NSE IIN_DETAILS: the IIN's holding, first holder's PAN, tax status, bank and nominee, for the advisor's NSE login. */
    private static Object iinDetails(StubServer s, Request r) {
        JsonObject adv = Nse.advisor(s, tag(r.body, "appln_id"), tag(r.body, "password"), tag(r.body, "broker_code"));
        JsonObject iin = s.find("iins", "IIN", tag(r.body, "iin"));
        if (adv == null || iin == null) {
            return Nse.dataSet(1, "<return_msg>" + (adv == null ? "Invalid NSE credentials" : "IIN not found") + "</return_msg>");
        }
        StringBuilder out = new StringBuilder("<service_response>");
        for (String k : new String[]{"HOLD_NATURE_DESC", "FH_PAN_NO", "TAX_STATUS_DESC", "BANK_NAME", "AC_NO", "BRANCH_CITY", "NOM1_NAME", "NOM2_NAME", "NOM3_NAME"}) {
            String v = str(iin, k).replace("&", "&amp;").replace("<", "&lt;");
            if (!v.isEmpty()) {
                out.append('<').append(k).append('>').append(v).append("</").append(k).append('>');
            }
        }
        return Nse.dataSet(0, out.append("</service_response>").toString());
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The schemes that pass every filter sent, each with its code on the gateway named and its AMC's name and code. */
    private static Object schemes(StubServer s, Request r) {
        List<String> sids = r.param("sid") == null ? null : Arrays.asList(r.param("sid").replace("\"", "").split("\\s*,\\s*"));
        JsonArray result = new JsonArray();
        for (JsonElement e : s.list("schemes")) {
            JsonObject sc = e.getAsJsonObject();
            if (!is(r, "amc_id", sc, "AMC_ID") || !is(r, "asset_type_id", sc, "ASSET_TYPE_ID") || !is(r, "sub_asset_id", sc, "SUB_ASSET_ID")
                    || !is(r, "gr_div", sc, "GR_DIV") || (sids != null && !sids.contains(str(sc, "SCHM_ID")))
                    || ("1".equals(r.param("nfo")) && str(sc, "nfo_end_dt").isEmpty())) {
                continue;
            }
            JsonObject out = sc.deepCopy();
            JsonObject amc = s.find("amcs", "AMC_ID", str(sc, "AMC_ID"));
            out.addProperty("PLATFORM_SCHEME_CODE", str(sc, String.valueOf(r.param("gwname")).toUpperCase() + "_SCHEME_CODE"));
            out.addProperty("AMC_NAME", str(amc, "AMC_NAME"));
            out.addProperty("AMC_CODE", str(amc, "AMC_CODE"));
            result.add(out);
        }
        return result.size() == 0 ? obj("code", -1, "message", "No schemes found", "result", result) : obj("code", 0, "result", result);
    }

    private static boolean is(Request r, String param, JsonObject o, String field) {
        return r.param(param) == null || r.param(param).equalsIgnoreCase(str(o, field));
    }
}
