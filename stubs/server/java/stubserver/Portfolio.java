// Stand-in for the company site's portfolio services (P&L, XIRR, portfolio, SIP/STP/SWP, articles, transactions, PDF): the paths of that area, computed from the seed data and what the app has sent.
// Values are those of the seed's holdings at each scheme's NAV (on its NAV_DATE); an investor's
// (invid) or a group's (group_id: its members') holdings, transactions and registrations count.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Portfolio {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);

    static void register(StubServer s) {
        s.service("pandl", r -> pandl(s, r));
        s.service("xirr", r -> xirr(s, r));
        s.service("portfolio", r -> portfolio(s, r));
        s.service("sipstp", r -> registrations(s, r, "SIP", "sipdata"));
        s.service("swpstp", r -> registrations(s, r, "SWP", "swpdata"));
        s.service("stpreport", r -> stpReport(s, r));
        s.service("newsandarticles", r -> articles(s, r));
        s.service("fundrecom", r -> obj("code", 1, "recom", recommendations(s, str(s.investor(r), "risk_id"))));
        s.service("gettxns", r -> transactions(s, r));
        s.route("/finnsys/app/api.pdf.php", r -> pdfReport(s, r));
    }

    /** The investor ids a call is about: the group's members for group_id, else the investor. */
    static List<String> investorIds(StubServer s, Request r, String invidParam) {
        List<String> ids = new ArrayList<>();
        String group = r.param("group_id");
        if (group != null && !group.isEmpty()) {
            JsonObject g = s.find("groups", "group_id", group);
            if (g != null) {
                g.getAsJsonArray("members").forEach(m -> ids.add(m.getAsString()));
            }
        } else {
            String id = r.param(invidParam);
            ids.add(id == null || id.isEmpty() ? str(r.login, "invid") : id);
        }
        return ids;
    }

    private static List<JsonObject> records(StubServer s, String key, List<String> ids) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : ids) {
            out.addAll(s.where(key, "invid", id));
        }
        return out;
    }

    private static double num(JsonObject o, String field) {
        String v = str(o, field).replace(",", "");
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static String money(double v) {
        return String.format(Locale.US, "%,.2f", v);
    }

    private static String percent(double v) {
        return String.format(Locale.US, "%.2f%%", v);
    }

    private static LocalDate date(JsonObject o, String field) {
        return LocalDate.parse(str(o, field), DATE);
    }

    private static JsonObject scheme(StubServer s, JsonObject rec, String field) {
        return s.find("schemes", "SCHM_ID", str(rec, field));
    }

    private static double value(StubServer s, JsonObject holding) {
        return num(holding, "units") * num(scheme(s, holding, "schemeid"), "NAV");
    }

    private static boolean sameFolio(JsonObject a, JsonObject b) {
        return str(a, "invid").equals(str(b, "invid")) && str(a, "schemeid").equals(str(b, "schemeid")) && str(a, "folio").equals(str(b, "folio"));
    }

    /** The amount of a holding's (or folio's) transactions of the given types. */
    private static double sum(StubServer s, JsonObject folio, String... types) {
        double total = 0;
        for (JsonObject t : s.where("transactions", "invid", str(folio, "invid"))) {
            if (sameFolio(t, folio) && List.of(types).contains(str(t, "trxtype"))) {
                total += num(t, "amount");
            }
        }
        return total;
    }

    /** Profit and loss per holding; cagr over the cost-weighted holding period to the NAV date. */
    private static Object pandl(StubServer s, Request r) {
        List<JsonObject> holdings = records(s, "holdings", investorIds(s, r, "invid"));
        if (holdings.isEmpty()) {
            return fail("No investments found");
        }
        JsonArray results = new JsonArray();
        double value = 0, cost = 0, costYears = 0;
        for (JsonObject h : holdings) {
            JsonObject scheme = scheme(s, h, "schemeid");
            double cv = value(s, h), pc = num(h, "purcost");
            value += cv;
            cost += pc;
            costYears += pc * ChronoUnit.DAYS.between(date(h, "purdate"), date(scheme, "NAV_DATE")) / 365.0;
            results.add(obj("invid", str(h, "invid"), "schemeid", str(h, "schemeid"), "scheme_name", str(scheme, "SCHEME_NAME"),
                    "folio", str(h, "folio"), "units", str(h, "units"), "currval", money(cv), "purcost", money(pc),
                    "pl", money(cv - pc), "assettype", str(scheme, "ASSET_TYPE"),
                    "divreinv", money(sum(s, h, "Dividend Reinvest")), "divpaid", money(sum(s, h, "Dividend Paid"))));
        }
        double years = cost > 0 ? costYears / cost : 0;
        double cagr = years > 0 ? Math.pow(value / cost, 1 / years) - 1 : value / cost - 1;
        return obj("code", 1, "results", results, "cagr", percent(cagr * 100));
    }

    /** XIRR of the transactions (a holding without any counts as bought for its cost on purdate) and today's values, in all and per asset type. */
    private static Object xirr(StubServer s, Request r) {
        List<String> ids = investorIds(s, r, "invid");
        List<JsonObject> holdings = records(s, "holdings", ids);
        if (holdings.isEmpty()) {
            return fail("No investments found");
        }
        Map<String, List<double[]>> flows = new LinkedHashMap<>();
        flows.put("", new ArrayList<>());
        for (JsonObject t : records(s, "transactions", ids)) {
            String type = str(t, "trxtype");
            double sign = List.of("Purchase", "SIP", "Switch In").contains(type) ? -1 : List.of("Redemption", "Switch Out", "Dividend Paid").contains(type) ? 1 : 0;
            flow(flows, scheme(s, t, "schemeid"), date(t, "trxdate"), sign * num(t, "amount"));
        }
        for (JsonObject h : holdings) {
            JsonObject scheme = scheme(s, h, "schemeid");
            if (s.where("transactions", "invid", str(h, "invid")).stream().noneMatch(t -> sameFolio(t, h))) {
                flow(flows, scheme, date(h, "purdate"), -num(h, "purcost"));
            }
            flow(flows, scheme, date(scheme, "NAV_DATE"), value(s, h));
        }
        JsonObject assets = new JsonObject();
        flows.forEach((asset, f) -> {
            if (!asset.isEmpty()) {
                assets.addProperty(asset, percent(rate(f) * 100));
            }
        });
        return obj("code", 1, "xirr", percent(rate(flows.get("")) * 100), "assets", assets);
    }

    private static void flow(Map<String, List<double[]>> flows, JsonObject scheme, LocalDate day, double amount) {
        double[] f = {day.toEpochDay(), amount};
        flows.get("").add(f);
        flows.computeIfAbsent(str(scheme, "ASSET_TYPE"), k -> new ArrayList<>()).add(f);
    }

    /** The yearly rate at which the flows' present value is nil (bisection). */
    private static double rate(List<double[]> flows) {
        double first = flows.stream().mapToDouble(f -> f[0]).min().orElse(0), lo = -0.99, hi = 10;
        for (int i = 0; i < 200; i++) {
            double mid = (lo + hi) / 2, npv = 0;
            for (double[] f : flows) {
                npv += f[1] / Math.pow(1 + mid, (f[0] - first) / 365.0);
            }
            if (npv > 0) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) / 2;
    }

    /** Per asset type, per folio held or dealt in: value, purchases, switches, redemptions, dividends. */
    private static Object portfolio(StubServer s, Request r) {
        List<String> ids = investorIds(s, r, "invid");
        List<JsonObject> folios = new ArrayList<>(records(s, "holdings", ids));
        for (JsonObject t : records(s, "transactions", ids)) {
            if (folios.stream().noneMatch(f -> sameFolio(f, t))) {
                folios.add(t);
            }
        }
        if (folios.isEmpty()) {
            return fail("No investments found");
        }
        Map<String, JsonArray> byAsset = new LinkedHashMap<>();
        for (JsonObject f : folios) {
            JsonObject scheme = scheme(s, f, "schemeid");
            boolean held = f.has("purcost"), dealt = sum(s, f, "Purchase", "SIP", "Switch In", "Switch Out", "Redemption") != 0;
            byAsset.computeIfAbsent(str(scheme, "ASSET_TYPE"), k -> new JsonArray()).add(obj(
                    "invid", str(f, "invid"), "scheme_name", str(scheme, "SCHEME_NAME"), "folio", str(f, "folio"),
                    "cval", money(held ? value(s, f) : 0), "pur", money(dealt ? sum(s, f, "Purchase", "SIP") : num(f, "purcost")),
                    "sin", money(sum(s, f, "Switch In")), "sout", money(sum(s, f, "Switch Out")), "red", money(sum(s, f, "Redemption")),
                    "divr", money(sum(s, f, "Dividend Reinvest")), "divp", money(sum(s, f, "Dividend Paid"))));
        }
        JsonArray data = new JsonArray();
        byAsset.forEach((asset, subdata) -> data.add(obj("assettype", asset, "subdata", subdata)));
        JsonArray results = new JsonArray();
        results.add(obj("data", data));
        return obj("code", 1, "results", results);
    }

    /** Active registrations of one type: counts (countsonly), or one row per scheme with its days and installments. */
    private static Object registrations(StubServer s, Request r, String type, String listKey) {
        List<JsonObject> active = new ArrayList<>();
        for (JsonObject reg : records(s, "sips", investorIds(s, r, "invid"))) {
            if ("1".equals(str(reg, "active"))) {
                active.add(reg);
            }
        }
        if ("1".equals(r.param("countsonly"))) {
            JsonObject reply = obj("code", 1);
            for (String t : "SIP".equals(type) ? new String[]{"SIP", "STP"} : new String[]{type}) {
                reply.addProperty(t.toLowerCase() + "count", active.stream().filter(a -> t.equals(str(a, "type"))).count());
            }
            return reply;
        }
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject reg : active) {
            if (type.equals(str(reg, "type"))) {
                JsonObject row = rows.get(str(reg, "schemeid"));
                if (row == null) {
                    rows.put(str(reg, "schemeid"), obj("scheme_name", str(scheme(s, reg, "schemeid"), "SCHEME_NAME"),
                            "folio", str(reg, "folio"), "debit_day", str(reg, "day"), "installment", str(reg, "amount")));
                } else {
                    row.addProperty("debit_day", str(row, "debit_day") + "," + str(reg, "day"));
                    row.addProperty("installment", str(row, "installment") + "," + str(reg, "amount"));
                }
            }
        }
        JsonArray list = new JsonArray();
        rows.values().forEach(list::add);
        return obj("code", 1, listKey, list);
    }

    /** Every STP, active or not: from (in_scheme_name) and to (out_scheme_name). */
    private static Object stpReport(StubServer s, Request r) {
        JsonArray results = new JsonArray();
        for (JsonObject reg : records(s, "sips", investorIds(s, r, "invid"))) {
            if ("STP".equals(str(reg, "type"))) {
                results.add(obj("isactive", str(reg, "active"), "in_scheme_name", str(scheme(s, reg, "schemeid"), "SCHEME_NAME"),
                        "out_scheme_name", str(scheme(s, reg, "toschemeid"), "SCHEME_NAME"), "folio", str(reg, "folio"),
                        "debitday", str(reg, "day"), "installment", str(reg, "amount")));
            }
        }
        return obj("code", 1, "results", results);
    }

    /** Posts newest first, of one post_type_id if given; the newest alone for the dashboard. */
    private static Object articles(StubServer s, Request r) {
        List<JsonObject> posts = new ArrayList<>();
        String type = r.param("post_type_id");
        for (JsonElement e : s.list("articles")) {
            if (type == null || type.equals(str(e.getAsJsonObject(), "post_type_id"))) {
                posts.add(e.getAsJsonObject());
            }
        }
        posts.sort(Comparator.comparing((JsonObject p) -> date(p, "date")).reversed());
        JsonArray out = new JsonArray();
        posts.stream().limit("1".equals(r.param("for_dashboard")) ? 1 : posts.size()).forEach(out::add);
        return out.size() == 0 ? fail("No posts found") : obj("code", 1, "posts", out);
    }

    /** The scheme lists recommended per category for a risk profile (the logged-in investor's). */
    private static JsonArray recommendations(StubServer s, String riskId) {
        JsonArray recom = new JsonArray();
        for (JsonObject f : s.where("fundrecom", "risk_id", riskId)) {
            recom.add(obj("catg_id", str(f, "catg_id"), "schemelist", f.get("schemelist")));
        }
        return recom;
    }

    /** The ten latest transactions, newest first. */
    private static Object transactions(StubServer s, Request r) {
        List<JsonObject> txns = records(s, "transactions", investorIds(s, r, "invid"));
        txns.sort(Comparator.comparing((JsonObject t) -> date(t, "trxdate")).reversed());
        JsonArray results = new JsonArray();
        for (JsonObject t : txns.subList(0, Math.min(10, txns.size()))) {
            results.add(obj("trxdate", str(t, "trxdate"), "trxtype", str(t, "trxtype"), "scheme_name", str(scheme(s, t, "schemeid"), "SCHEME_NAME"),
                    "folio", str(t, "folio"), "invname", str(s.find("investors", "invid", str(t, "invid")), "invname"),
                    "amount", money(num(t, "amount")), "units", str(t, "units"), "nav", str(t, "nav")));
        }
        return obj("code", 1, "results", results);
    }

    /** The capital summary: its link (to this path with pdf=1), or with pdf=1 the PDF itself. */
    private static Object pdfReport(StubServer s, Request r) {
        r.login = s.login(r.param("log"), r.param("pwd"));
        if (r.login == null || !"capital".equals(r.param("repname"))) {
            return fail(r.login == null ? "Invalid session" : "Unknown report");
        }
        if (!"1".equals(r.param("pdf"))) {
            StringBuilder url = new StringBuilder("http://" + r.header("Host") + r.path + "?pdf=1");
            r.query.forEach((k, v) -> url.append('&').append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            return obj("code", 1, "result", url.toString());
        }
        List<String> lines = new ArrayList<>(List.of("Capital summary", ""));
        double cost = 0, value = 0;
        for (JsonObject h : records(s, "holdings", investorIds(s, r, "investor_id"))) {
            cost += num(h, "purcost");
            value += value(s, h);
            lines.add(str(scheme(s, h, "schemeid"), "SCHEME_NAME") + "  folio " + str(h, "folio") + "  cost " + money(num(h, "purcost"))
                    + "  value " + money(value(s, h)) + "  gain " + money(value(s, h) - num(h, "purcost")));
        }
        lines.add("Total  cost " + money(cost) + "  value " + money(value) + "  gain " + money(value - cost));
        r.type = "application/pdf";
        return pdf(lines);
    }

    /** A one-page PDF of text lines (Helvetica). */
    private static String pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL");
        for (String l : lines) {
            text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Length " + text.toString().getBytes(StandardCharsets.UTF_8).length + ">>stream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        return pdf + xref.toString() + "trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n" + pdf.length() + "\n%%EOF\n";
    }
}
