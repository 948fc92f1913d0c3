// Stand-in for the My Purse paths: the purse folios (mypursefoliomaster), the folio's statement (soa)
// and the ICICI API (/icici/v1/), computed from the seed's purseFolios and the investor's holdings
// and transactions of the purse scheme. A withdrawal needs an OTP sent to the investor's mobile (to
// the log, as an SMS would carry it); it reduces the folio's units and adds a transaction.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Purse {

    /** An instant withdrawal pays at most this much a day, and at most this share of the folio's value. */
    private static final double DAILY_LIMIT = 50000, VALUE_SHARE = 0.9;

    static void register(StubServer s) {
        s.service("mypursefoliomaster", r -> folios(s, r));
        s.service("soa", r -> statement(s, r));
        s.route("/icici/v1/checkImpsAllowed", r -> {
            JsonObject f = folio(s, r.json()), sc = scheme(s, r.json());
            if (f == null || sc == null) {
                return icici(0, "Folio or scheme not found");
            }
            JsonObject reply = icici(1, "IMPS allowed");
            reply.addProperty("impsAllowed", "Y");
            reply.addProperty("balanceUnits", units(s, f, sc));
            reply.addProperty("redeemableAmount", redeemable(s, f, sc));
            reply.addProperty("sessionId", s.token());
            return reply;
        });
        s.route("/icici/v1/getRedeemBankDetails", r -> {
            JsonObject f = folio(s, r.json());
            if (f == null) {
                return icici(0, "Folio not found");
            }
            JsonObject reply = icici(1, "Banks registered with the folio");
            reply.add("banks", f.get("banks"));
            return reply;
        });
        s.route("/icici/v1/sendTransactionOtp", r -> sendOtp(s, r.json()));
        s.route("/icici/v1/redeemSubmit", r -> redeem(s, r.json()));
    }

    private static JsonObject icici(int code, String message) {
        return obj("code", code, "message", message);
    }

    /** The purse folio of an ICICI request (folioNo without its check digit) for a known ARN, or null. */
    private static JsonObject folio(StubServer s, JsonObject req) {
        return s.find("advisors", "ARN", str(req, "arn")) == null ? null : s.find("purseFolios", "actualfolio", str(req, "folioNo").split("/")[0]);
    }

    private static JsonObject scheme(StubServer s, JsonObject req) {
        return s.find("schemes", "NSE_SCHEME_CODE", str(req, "schemeCode"));
    }

    /** The purse scheme: the scheme of the ICICI code the app sends (the "My Purse" scheme). */
    private static JsonObject purseScheme(StubServer s) {
        return s.find("schemes", "NSE_SCHEME_CODE", "1565");
    }

    private static JsonObject holding(StubServer s, JsonObject folio, JsonObject scheme) {
        for (JsonObject h : s.where("holdings", "folio", str(folio, "actualfolio"))) {
            if (str(h, "schemeid").equals(str(scheme, "SCHM_ID"))) {
                return h;
            }
        }
        return null;
    }

    private static double units(StubServer s, JsonObject folio, JsonObject scheme) {
        JsonObject h = holding(s, folio, scheme);
        return h == null ? 0 : Double.parseDouble(str(h, "units"));
    }

    private static String today() {
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date());
    }

    private static Date date(String text) {
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(text, new ParsePosition(0));
    }

    /** What may be withdrawn now: the day's limit less today's withdrawals, and no more than a share of the value. */
    private static double redeemable(StubServer s, JsonObject folio, JsonObject scheme) {
        double today = 0;
        for (JsonObject t : s.where("transactions", "folio", str(folio, "actualfolio"))) {
            if ("Redemption".equals(str(t, "trxtype")) && today().equals(str(t, "trxdate")) && str(t, "schemeid").equals(str(scheme, "SCHM_ID"))) {
                today += Double.parseDouble(str(t, "amount"));
            }
        }
        double value = units(s, folio, scheme) * Double.parseDouble(str(scheme, "NAV"));
        return Math.floor(Math.max(0, Math.min(DAILY_LIMIT - today, VALUE_SHARE * value)) * 100 + 1e-6) / 100;
    }

    /** The investor's purse folios, the default first; with folio: makes that one the default. */
    private static Object folios(StubServer s, Request r) {
        JsonObject inv = s.investor(r);
        List<JsonObject> folios = new ArrayList<>();
        if (str(purseScheme(s), "AMC_ID").equals(r.param("amcid"))) {
            for (JsonObject f : s.where("purseFolios", "invid", str(inv, "invid"))) {
                folios.add("Y".equals(str(f, "default")) ? 0 : folios.size(), f);
            }
        }
        if (r.param("folio") != null) {
            if (folios.stream().noneMatch(f -> str(f, "actualfolio").equals(r.param("folio")))) {
                return fail("Folio not found");
            }
            folios.forEach(f -> f.addProperty("default", str(f, "actualfolio").equals(r.param("folio")) ? "Y" : "N"));
            return obj("code", 1, "message", "Default folio saved");
        }
        JsonArray results = new JsonArray();
        for (JsonObject f : folios) {
            results.add(obj("investor_name", str(inv, "invname"), "folio", str(f, "folio"), "actualfolio", str(f, "actualfolio"), "investor_id", str(inv, "invid")));
        }
        return obj("code", 1, "results", results);
    }

    /** soa: the folio's transactions in a scheme, newest first, each with the units held after it. */
    private static Object statement(StubServer s, Request r) {
        List<JsonObject> txns = new ArrayList<>();
        for (JsonObject t : s.where("transactions", "invid", str(s.investor(r), "invid"))) {
            if (str(t, "folio").equals(r.param("folio")) && str(t, "schemeid").equals(r.param("schemeid"))) {
                txns.add(t);
            }
        }
        txns.sort(Comparator.comparing(t -> date(str(t, "trxdate"))));
        JsonArray results = new JsonArray();
        double balance = 0;
        for (JsonObject t : txns) {
            balance += (str(t, "trxtype").contains("Redemption") || str(t, "trxtype").contains("Out") ? -1 : 1) * Double.parseDouble(str(t, "units"));
            JsonObject row = t.deepCopy();
            row.addProperty("balunits", String.format(Locale.ENGLISH, "%.3f", balance));
            results.add(row);
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = results.size() - 1; i >= 0; i--) {
            newestFirst.add(results.get(i));
        }
        return obj("code", results.size() == 0 ? 0 : 1, "results", newestFirst);
    }

    /** Mode S sends an OTP to the folio holder's mobile for a new otpId, R sends a new one for it, V checks it. */
    private static Object sendOtp(StubServer s, JsonObject req) {
        JsonObject f = folio(s, req);
        JsonObject inv = f == null ? null : s.find("investors", "invid", str(f, "invid"));
        if (inv == null || !str(inv, "invpan").equals(str(req, "panNo"))) {
            return icici(0, "The folio and PAN do not match");
        }
        JsonObject otp = "S".equals(str(req, "mode")) ? null : s.find("purseOtps", "otpId", str(req, "otpId"));
        switch (str(req, "mode")) {
            case "S":
                otp = obj("otpId", s.token(), "folio", str(f, "actualfolio"), "verified", "N");
                s.list("purseOtps").add(otp);
                // fall through: send it
            case "R":
                if (otp == null) {
                    return icici(0, "Unknown OTP request");
                }
                s.newOtp(str(inv, "mobile"));
                JsonObject reply = icici(1, "OTP sent to your registered mobile");
                reply.addProperty("otpId", str(otp, "otpId"));
                return reply;
            case "V":
                if (otp == null || !s.useOtp(str(inv, "mobile"), str(req, "otp"))) {
                    return icici(0, "The OTP is not valid");
                }
                otp.addProperty("verified", "Y");
                return icici(1, "OTP verified");
            default:
                return icici(0, "Unknown mode");
        }
    }

    /** Pays a withdrawal verified by OTP into a bank of the folio: the units go down, a transaction is added. */
    private static Object redeem(StubServer s, JsonObject req) {
        JsonObject f = folio(s, req), sc = scheme(s, req), otp = s.find("purseOtps", "otpId", str(req, "otpId"));
        if (f == null || sc == null) {
            return icici(0, "Folio or scheme not found");
        }
        if (otp == null || !"Y".equals(str(otp, "verified")) || !str(otp, "folio").equals(str(f, "actualfolio"))) {
            return icici(0, "Please verify the OTP first");
        }
        JsonObject bank = null;
        for (JsonElement b : f.getAsJsonArray("banks")) {
            if (str(b.getAsJsonObject(), "bankId").equals(str(req, "bankId")) && str(b.getAsJsonObject(), "ifscCode").equals(str(req, "ifscCode"))) {
                bank = b.getAsJsonObject();
            }
        }
        double amount;
        try {
            amount = Double.parseDouble(str(req, "redemptionAmount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (bank == null) {
            return icici(0, "The bank is not registered with the folio");
        }
        if (amount <= 0 || amount > redeemable(s, f, sc)) {
            return icici(0, "You can withdraw up to " + redeemable(s, f, sc) + " today");
        }
        s.list("purseOtps").remove(otp);
        double nav = Double.parseDouble(str(sc, "NAV")), units = amount / nav;
        JsonObject h = holding(s, f, sc);
        h.addProperty("units", String.format(Locale.ENGLISH, "%.3f", units(s, f, sc) - units));
        s.list("transactions").add(obj("invid", str(f, "invid"), "folio", str(f, "actualfolio"), "schemeid", str(sc, "SCHM_ID"), "trxdate", today(),
                "trxtype", "Redemption", "amount", String.format(Locale.ENGLISH, "%.2f", amount), "units", String.format(Locale.ENGLISH, "%.3f", units),
                "nav", str(sc, "NAV")));
        String account = str(bank, "bankAccountNo");
        return icici(1, String.format(Locale.ENGLISH, "Your withdrawal of Rs. %.2f is placed. It will be credited to %s A/c XX%s shortly.",
                amount, str(bank, "bankName"), account.substring(Math.max(0, account.length() - 4))));
    }
}
