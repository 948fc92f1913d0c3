// Stand-in for BSE StarMF (SOAP under MFOrderEntry/ and StarMFWebService/, and the 2FA API): the paths of that area, computed from the seed data and what the app has sent.
// It hands out passwords and tokens for the member's credentials and checks them on each later call,
// numbers orders (bseorders) and mandates (bsemandates) for known client codes (bsecodes), and gives
// 2FA and payment links that are its own pages: a visit authenticates or pays the orders and leads on.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Request;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Bse {

    private static final String TWO_FA = "/BSEMFWEBAPI/2FA/", PAY = "/StarMFPaymentGateway/Pay/";

    static void register(StubServer s) {
        s.route("/MFOrderEntry/MFOrder.svc/Secure", r -> {
            String op = operation(r);
            String reply = "getPassword".equals(op) ? password(s, r.body, "ORDER")
                    : op.matches("orderEntryParam|xsipOrderEntryParam|switchOrderEntryParam") ? order(s, r.body, op) : null;
            return soap(r, "http://bsestarmf.in/", op, reply);
        });
        s.route("/StarMFWebService/StarMFWebService.svc/Secure", r -> {
            String op = operation(r), reply = null;
            if ("getPassword".equals(op)) {
                reply = password(s, r.body, "STAR");
            } else if ("MFAPI".equals(op)) {
                reply = mfapi(s, r);
            } else if ("GetAccessToken".equals(op)) {
                String[] p = password(s, r.body, "MANDATE").split("\\|");
                reply = "<b:ResponseString>" + p[1] + "</b:ResponseString><b:Status>" + p[0] + "</b:Status>";
            } else if ("MandateDetails".equals(op)) {
                reply = mandates(s, r.body);
            }
            return soap(r, "http://www.bsestarmf.in/2016/01/", op, reply);
        });
        s.route("/BSEMFWEBAPI/api/_2FA_AuthenticationController/_2FA_Authentication/w", r -> twoFactor(s, r));
        s.route(TWO_FA, r -> visit(s, r, TWO_FA, "AUTH", "Y"));
        s.route("/BSEMFWEBAPI/PurchaseRedirectPage.aspx", r -> page(r, "Your orders are authenticated.", null));
        s.route(PAY, r -> visit(s, r, PAY, "PAYMENT", "PAID"));
    }

    /** The SOAP operation: the last part of wsa:Action, else the first element in the body. */
    private static String operation(Request r) {
        String action = field(r.body, "Action");
        Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(r.body);
        return !action.isEmpty() ? action.substring(action.lastIndexOf('/') + 1) : m.find() ? m.group(1) : "";
    }

    /** The text of the first element of this local name (any prefix, any case), "" if none. */
    static String field(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?(?:/>|>([^<]*)</)", Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() && m.group(1) != null ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static String soap(Request r, String ns, String op, String result) {
        if (result == null) {
            r.status = 400;
            return "Unknown action: " + op;
        }
        r.type = "application/soap+xml; charset=utf-8";
        String b = result.startsWith("<") ? " xmlns:b=\"http://schemas.datacontract.org/2004/07/StarMFWebService\"" : "";
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><" + op + "Response xmlns=\"" + ns + "\"><"
                + op + "Result" + b + ">" + result + "</" + op + "Result></" + op + "Response></s:Body></s:Envelope>";
    }

    /** The member's gateway settings whose BSE user id this is, or null. */
    private static JsonObject member(StubServer s, String userId) {
        for (JsonElement e : s.list("advisors")) {
            JsonObject gw = e.getAsJsonObject().getAsJsonObject("gateway");
            if (gw != null && userId.equals(str(gw, "BSE_USER_ID"))) {
                return gw;
            }
        }
        return null;
    }

    /** getPassword / GetAccessToken: 100|a new password for this service, or 101|why not. */
    private static String password(StubServer s, String b, String service) {
        // PassKey is never read here, though StarMF's getPassword takes one along with the user id
        // and password.
        JsonObject gw = member(s, field(b, "UserId"));
        String memberId = field(b, "MemberId");
        if (gw == null || !str(gw, "BSE_PWD").equals(field(b, "Password")) || !(memberId.isEmpty() || memberId.equals(str(gw, "BSE_MEMBER_ID")))) {
            return "101|INVALID USER ID OR PASSWORD";
        }
        String token = s.token();
        // Kept with no expiry, so a password from here works on every later call, unlike StarMF's
        // passwords, which lapse after a time.
        s.list("bsesessions").add(obj("TOKEN", token, "SERVICE", service, "USER_ID", str(gw, "BSE_USER_ID")));
        return "100|" + token;
    }

    /** True for a password handed out for this service (and user, when given). */
    private static boolean session(StubServer s, String service, String userId, String token) {
        JsonObject t = s.find("bsesessions", "TOKEN", token);
        return t != null && service.equals(str(t, "SERVICE")) && (userId == null || userId.equals(str(t, "USER_ID")));
    }

    /** orderEntryParam (purchase P / redemption R), switchOrderEntryParam, xsipOrderEntryParam. */
    private static String order(StubServer s, String b, String op) {
        boolean sip = op.startsWith("xsip"), sw = op.startsWith("switch");
        // Only these fields are read; others StarMF checks, such as DPTxn and the EUIN flag, go
        // unchecked here.
        String user = field(b, "UserId"), client = field(b, "ClientCode"), type = sip ? "XSIP" : sw ? "SO" : field(b, "BuySell");
        String scheme = field(b, sip ? "SchemeCode" : sw ? "FromSchemeCd" : "SchemeCd");
        String amount = field(b, sip ? "InstallmentAmount" : "OrderVal"), units = field(b, sw ? "SwitchUnits" : "Qty");
        String all = field(b, sw ? "AllUnitsFlag" : "AllRedeem"), mandateId = field(b, "MandateID").isEmpty() ? field(b, "Param2") : field(b, "MandateID");
        JsonObject code = s.find("bsecodes", "CODE", client), mandate = null;
        for (JsonObject m : s.where("bsemandates", "CLIENT_CODE", client)) {
            mandate = mandateId.equals(str(m, "MANDATE_ID")) ? m : mandate;
        }
        String no = String.valueOf(5000001 + s.list("bseorders").size()), error = null;
        if (!session(s, "ORDER", user, field(b, "Password"))) {
            error = "FAILED: INVALID PASSWORD";
        } else if (code == null) {
            error = "FAILED: CLIENT CODE " + client + " NOT FOUND";
        } else if (scheme.isEmpty() || (sw && field(b, "ToSchemeCd").isEmpty())) {
            error = "FAILED: SCHEME CODE IS MANDATORY";
        } else if (Nse.num(amount) <= 0 && ("P".equals(type) || sip || (Nse.num(units) <= 0 && !"Y".equals(all)))) {
            error = "FAILED: PLEASE ENTER AMOUNT OR QUANTITY";
        } else if ("R".equals(type) && !field(b, "Param3").equals(str(code, "BANK_AC_NO"))) {
            error = "FAILED: BANK ACCOUNT NOT REGISTERED FOR THIS CLIENT";
        } else if (sip && mandate == null) {
            error = "FAILED: MANDATE " + mandateId + " NOT FOUND FOR THIS CLIENT";
        } else if (sip && Nse.num(amount) > Nse.num(str(mandate, "AMOUNT"))) {
            error = "FAILED: INSTALLMENT AMOUNT EXCEEDS MANDATE LIMIT";
        }
        if (error == null) {
            boolean payable = "P".equals(type) || (sip && "Y".equals(field(b, "FirstOrderFlag")));
            s.list("bseorders").add(obj("ORDER_NO", no, "TYPE", type, "CLIENT_CODE", client, "SCHEME", scheme, "TO_SCHEME", field(b, "ToSchemeCd"),
                    "AMOUNT", amount, "UNITS", units, "ALL_UNITS", all, "FOLIO", field(b, "FolioNo"), "MANDATE_ID", sip ? mandateId : "",
                    "FREQUENCY", field(b, "FrequencyType"), "START_DATE", field(b, "StartDate"), "INSTALLMENTS", field(b, "NoOfInstallment"),
                    "AUTH", "N", "PAYMENT", payable ? "PENDING" : "NONE"));
        }
        // Always answers as a NEW order; a TransCode of CXL, which StarMF treats as a
        // cancellation, is not read here.
        return String.join("|", "NEW", field(b, sip ? "UniqueRefNo" : "TransNo"), error == null ? no : "0", user, field(b, sip ? "MemberCode" : "MemberId"),
                client, error == null ? "ORD CONF: " + type + " " + scheme + " CONFIRMED. ORDER NO: " + no : error, error == null ? "0" : "1");
    }

    /** MFAPI: flag 03 gives the payment link for the client's authenticated orders, 06 registers an e-mandate. */
    private static String mfapi(StubServer s, Request r) throws Exception {
        String b = r.body;
        String[] p = field(b, "param").split("\\|", -1);
        if (!session(s, "STAR", field(b, "UserId"), field(b, "EncryptedPassword"))) {
            return "101|INVALID ENCRYPTED PASSWORD";
        } else if ("03".equals(field(b, "Flag")) && p.length >= 3) {
            JsonArray due = new JsonArray();
            for (JsonObject o : s.where("bseorders", "CLIENT_CODE", p[1])) {
                if ("Y".equals(str(o, "AUTH")) && "PENDING".equals(str(o, "PAYMENT"))) {
                    due.add(str(o, "ORDER_NO"));
                }
            }
            return due.size() == 0 ? "101|NO AUTHENTICATED ORDERS PENDING PAYMENT" : "100|" + link(s, r, PAY, due, p[2]);
        } else if (!"06".equals(field(b, "Flag")) || p.length < 9) {
            return "101|INVALID FLAG OR PARAMETERS";
        }
        JsonObject code = s.find("bsecodes", "CODE", p[0]);
        JsonObject bank = s.find("bsebanks", "IFSC_PREFIX", p[5].length() == 11 ? p[5].substring(0, 4) : "");
        if (code == null) {
            return "101|INVALID CLIENT CODE";
        } else if (!p[3].equals(str(code, "BANK_AC_NO"))) {
            return "101|BANK ACCOUNT NOT REGISTERED FOR THIS CLIENT";
        } else if (bank == null) {
            return "101|INVALID IFSC CODE";
        } else if (Nse.num(p[1]) <= 0) {
            return "101|INVALID MANDATE AMOUNT";
        }
        String id = String.valueOf(2210001 + s.list("bsemandates").size());
        // The status never changes here, while on StarMF a mandate moves on once the bank approves
        // or rejects it.
        s.list("bsemandates").add(obj("CLIENT_CODE", p[0], "MANDATE_ID", id, "MANDATE_TYPE", p[2], "STATUS", "REGISTERED BY MEMBER", "AMOUNT", p[1],
                "BANK_NAME", str(bank, "BANK_NAME"), "BANK_AC_NO", p[3], "AC_TYPE", p[4], "IFSC", p[5], "REG_DATE", p[7], "END_DATE", p[8]));
        return "100|MANDATE REGISTERED SUCCESSFULLY|" + id;
    }

    /** MandateDetails: the client's mandates registered in the date range, as b: records. */
    private static String mandates(StubServer s, String b) throws Exception {
        if (!session(s, "MANDATE", null, field(b, "EncryptedPassword"))) {
            return "<b:MandateDetails/><b:Message>INVALID ENCRYPTED PASSWORD</b:Message><b:Status>101</b:Status>";
        }
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        Date from = f.parse(field(b, "FromDate")), to = f.parse(field(b, "ToDate"));
        StringBuilder items = new StringBuilder();
        for (JsonObject m : s.where("bsemandates", "CLIENT_CODE", field(b, "ClientCode"))) {
            Date reg = f.parse(str(m, "REG_DATE"));
            if (!reg.before(from) && !reg.after(to) && (field(b, "MandateId").isEmpty() || field(b, "MandateId").equals(str(m, "MANDATE_ID")))) {
                items.append("<b:MandateDetails><b:Amount>").append(str(m, "AMOUNT")).append("</b:Amount><b:BankAccNo>").append(str(m, "BANK_AC_NO"))
                        .append("</b:BankAccNo><b:BankName>").append(str(m, "BANK_NAME")).append("</b:BankName><b:MandateId>").append(str(m, "MANDATE_ID"))
                        .append("</b:MandateId><b:MandateType>").append(str(m, "MANDATE_TYPE")).append("</b:MandateType><b:Status>")
                        .append(str(m, "STATUS")).append("</b:Status></b:MandateDetails>");
            }
        }
        return (items.length() == 0 ? "<b:MandateDetails/>" : "<b:MandateDetails>" + items + "</b:MandateDetails>")
                + "<b:Message>" + (items.length() == 0 ? "NO MANDATES FOUND" : "SUCCESS") + "</b:Message><b:Status>100</b:Status>";
    }

    /** The 2FA API: a link to authenticate the client's orders, when the member's login is right and orders wait. */
    private static Object twoFactor(StubServer s, Request r) {
        JsonObject q = r.json(), gw = member(s, str(q, "loginId"));
        if (gw == null || !str(gw, "BSE_PWD").equals(str(q, "password")) || !str(gw, "BSE_MEMBER_ID").equals(str(q, "membercode"))) {
            return obj("ResponseCode", "101", "ResponseString", "INVALID LOGIN ID OR PASSWORD");
        }
        List<JsonObject> orders = s.where("bseorders", "CLIENT_CODE", str(q, "clientcode"));
        JsonArray due = new JsonArray();
        for (JsonObject o : orders) {
            if ("N".equals(str(o, "AUTH"))) {
                due.add(str(o, "ORDER_NO"));
            }
        }
        if (due.size() == 0) {
            return obj("ResponseCode", "101", "ResponseString", orders.isEmpty() ? "NO ORDERS FOUND FOR AUTHENTICATION" : "AUTHENTICATION IS ALREADY DONE");
        }
        return obj("ResponseCode", "100", "ResponseString", link(s, r, TWO_FA, due, "http://" + r.header("Host") + "/BSEMFWEBAPI/PurchaseRedirectPage.aspx"));
    }

    /** A one-time page of this server for these orders, leading on to next once visited. */
    private static String link(StubServer s, Request r, String path, JsonArray orders, String next) {
        String token = s.token();
        s.list("bselinks").add(obj("TOKEN", token, "ORDERS", orders, "NEXT", next));
        return "http://" + r.header("Host") + path + token;
    }

    /** A visit to a link: sets the field on its orders, then the page leads on (a used link is gone). */
    private static String visit(StubServer s, Request r, String path, String field, String value) {
        JsonObject l = s.find("bselinks", "TOKEN", r.path.substring(path.length()));
        if (l == null) {
            r.status = 404;
            return page(r, "This link has expired.", null);
        }
        s.list("bselinks").remove(l);
        for (JsonElement no : l.getAsJsonArray("ORDERS")) {
            s.find("bseorders", "ORDER_NO", no.getAsString()).addProperty(field, value);
        }
        return page(r, "AUTH".equals(field) ? "Orders authenticated." : "Payment received.", str(l, "NEXT"));
    }

    private static String page(Request r, String text, String next) {
        r.type = "text/html; charset=utf-8";
        return "<html><head>" + (next == null ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + next + "\">")
                + "</head><body><p>" + text + "</p></body></html>";
    }
}
