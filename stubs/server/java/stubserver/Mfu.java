// Stand-in for the fintech gateway's MFU API (/mfu/v1/): the paths of that area, computed from the seed data and what the app has sent.
// Orders (purchase, SIP, redemption, switch) are checked against the CAN, its banks and mandates
// (OTMLIST) and start Pending; the approval page their link opens approves them (for online
// payments it then hands over to the payment gateway's response page) and drops the ordered cart
// lines. New mandates join the CAN's OTMLIST and await their approval page likewise. CAN creation
// has the provider's web form (/can-criteria), bank proof uploads and nominee verification pages.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.Request;

import static stubserver.Nse.esc;
import static stubserver.Nse.num;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Mfu {

    static void register(StubServer s) {
        s.route("/mfu/v1/", r -> {
            String[] p = r.path.substring("/mfu/v1/".length()).split("/");
            if (p[0].equals("transactions")) {
                return "orderStatus".equals(p[1]) ? orderStatus(s, r) : order(s, r, p[1]);
            } else if (p[0].equals("mandates")) {
                return p.length == 1 ? createMandate(s, r) : mandateStatus(s, p[1], p[2]);
            } else if (p[0].equals("cans")) {
                return "proof".equals(p[2]) ? proof(s, r, p[1]) : canStatus(s, r, p[1]);
            } else if (p[0].equals("approve")) {
                return approve(s, r);
            } else if (p[0].equals("nominee")) {
                JsonObject can = s.find("cans", "CAN_ID", r.param("can"));
                if (can != null) {
                    can.addProperty("nominee", "VERIFIED");
                }
                return page(r, can == null ? "No such CAN." : "The nominee of CAN " + r.param("can") + " is verified.", null);
            }
            return page(r, "Done. You may close this page.", null);
        });
        s.route("/can-criteria", r -> canForm(s, r));
        s.route("/can-criteria/create", r -> createCan(s, r));
        s.route("/can-creation-success", r -> page(r, "CAN " + r.param("can") + " is created.", null));
    }

    private static String page(Request r, String text, String next) {
        r.type = "text/html; charset=utf-8";
        return "<html><head>" + (next == null ? "" : "<meta http-equiv='refresh' content='1;url=" + next + "'>")
                + "</head><body><p>" + esc(text) + "</p></body></html>";
    }

    private static JsonObject reply(List<String> errors, String message, Object... kv) {
        if (!errors.isEmpty()) {
            return obj("code", 0, "message", message, "errors", errors);
        }
        JsonObject o = obj(kv);
        o.addProperty("code", 1);
        return o;
    }

    /** The record of a CAN's list (BANKLIST, OTMLIST) whose field has the value, or null. */
    private static JsonObject entry(JsonObject can, String list, String field, String value) {
        for (JsonElement e : can == null || !can.has(list) ? new JsonArray() : can.getAsJsonArray(list)) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** An order of one kind (purchase, sip, redeem, switch), Pending until its approval page is visited. */
    private static Object order(StubServer s, Request r, String kind) {
        JsonObject o = r.json();
        JsonObject can = s.find("cans", "CAN_ID", str(o, "can"));
        List<String> errors = new ArrayList<>();
        if (!"1".equals(str(can, "ACT_STATUS"))) {
            errors.add("CAN " + str(o, "can") + " is not active");
        }
        if (!"redeem".equals(kind) && s.find("advisors", "ARN", str(o, "arn")) == null) {
            errors.add("Invalid ARN " + str(o, "arn"));
        }
        String type = "purchase".equals(kind) ? "N" : "sip".equals(kind) ? "S" : "redeem".equals(kind) ? "R" : "W";
        JsonArray schemes = o.has("schemes") ? o.getAsJsonArray("schemes") : new JsonArray();
        if (schemes.size() == 0) {
            errors.add("No scheme in the order");
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : schemes) {
            JsonObject scheme = e.getAsJsonObject();
            String code = str(scheme, "W".equals(type) ? "sourceSchemeCode" : "schemeCode");
            if (!"E".equals(str(scheme, "txnVolumeType")) && num(str(scheme, "txnVolume")) <= 0) {
                errors.add("Invalid amount or units for " + code);
            }
            if ("RW".contains(type) && Arrays.asList("", "NEW").contains(str(scheme, "folioNo"))) {
                errors.add("Folio is required for " + code);
            }
            if ("W".equals(type) && str(scheme, "targetSchemeCode").isEmpty()) {
                errors.add("Target scheme is required for " + code);
            }
            lines.addAll(Nse.cartLines(s, str(can, "INV_ID"), type, code));
        }
        String mode = str(o, "paymentMode");
        if ("DM".equals(mode)) {
            JsonObject otm = entry(can, "OTMLIST", "PRN", str(o, "paymentReferenceNo"));
            if (otm == null || !"1".equals(str(otm, "ACT_STATUS"))) {
                errors.add("No approved OTM for this payment");
            } else if (num(str(otm, "MAX_AMT")) < num(str(o, "paymentAmount"))) {
                errors.add("Amount exceeds the OTM limit");
            }
        } else if ("NS".contains(type) && !(Arrays.asList("OT", "UP").contains(mode) && entry(can, "BANKLIST", "BANK_AC_NO", str(o, "paymentBankAccountNo")) != null)) {
            errors.add("Payment by " + mode + " from account " + str(o, "paymentBankAccountNo") + " is not possible for this CAN");
        }
        String ref = "MFO" + (100001 + s.list("mfuOrders").size());
        if (errors.isEmpty()) {
            s.list("mfuOrders").add(obj("orderReferenceNumber", ref, "can", str(o, "can"), "type", type, "paymentMode", mode, "status", "Pending", "lines", lines));
        }
        return reply(errors, "The order was not accepted", "message", "Order placed", "orderReferenceNumber", ref,
                "primaryHolderLink", "http://" + r.header("Host") + "/mfu/v1/approve?order=" + ref);
    }

    private static Object orderStatus(StubServer s, Request r) {
        JsonObject order = s.find("mfuOrders", "orderReferenceNumber", r.param("orderReferenceNumber"));
        if (order == null || !str(order, "can").equals(r.param("can"))) {
            return obj("code", 0, "message", "Order not found");
        }
        return obj("code", 1, "message", "", "status", str(order, "status"));
    }

    /** The approval page of an order or mandate: approves it, then online payments and mandates go on to the gateway's response page. */
    private static String approve(StubServer s, Request r) {
        JsonObject order = s.find("mfuOrders", "orderReferenceNumber", r.param("order"));
        JsonObject otm = entry(s.find("cans", "CAN_ID", r.param("can")), "OTMLIST", "MMRN", r.param("mmrn"));
        String host = "http://" + r.header("Host") + "/mfu/v1/";
        if (order != null && "Pending".equals(str(order, "status"))) {
            order.addProperty("status", "Approved");
            Nse.clearCart(s, order.getAsJsonArray("lines"));
            boolean paid = Arrays.asList("OT", "UP").contains(str(order, "paymentMode"));
            return page(r, paid ? "Payment received." : "Order approved.", paid ? host + "CalinMFUPGResponseHandler.do?orderReferenceNumber=" + r.param("order") : null);
        } else if (otm != null) {
            otm.addProperty("AGGR_STATUS", "AK");
            otm.addProperty("REG_STATUS", "AP");
            otm.addProperty("ACT_STATUS", "1");
            return page(r, "Mandate approved.", host + "EPayeezNetResHandler.do?mmrn=" + r.param("mmrn"));
        }
        return page(r, "Nothing to approve.", null);
    }

    /** A new mandate on one of the CAN's banks, waiting for its approval page. */
    private static Object createMandate(StubServer s, Request r) {
        JsonObject o = r.json();
        JsonObject can = s.find("cans", "CAN_ID", str(o, "can"));
        JsonObject bank = entry(can, "BANKLIST", "BANK_AC_NO", str(o, "bankAccountNo"));
        List<String> errors = new ArrayList<>();
        if (s.login(str(o, "userName"), str(o, "password")) == null || s.find("advisors", "ARN", str(o, "arn")) == null) {
            errors.add("Invalid user");
        }
        if (bank == null) {
            errors.add("Account " + str(o, "bankAccountNo") + " is not registered with CAN " + str(o, "can"));
        }
        if (num(str(o, "maxAmount")) <= 0) {
            errors.add("Invalid maximum amount");
        }
        if (!Arrays.asList("PN", "PD").contains(str(o, "registrationMode"))) {
            errors.add("Invalid registration mode");
        }
        String mmrn = "MMRN" + s.token().toUpperCase(), prn = "PRN" + s.token().toUpperCase();
        if (errors.isEmpty()) {
            DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
            can.getAsJsonArray("OTMLIST").add(obj("REG_MODE", str(o, "registrationMode"), "BANK_ID", str(bank, "BANK_ID"), "BANK_NAME", str(bank, "BANK_NAME"),
                    "BANK_AC_NO", str(bank, "BANK_AC_NO"), "BANK_AC_TYPE", str(bank, "BANK_AC_TYPE"), "BANK_MICR", str(bank, "BANK_MICR"),
                    "BANK_IFSC", str(bank, "BANK_IFSC"), "MAX_AMT", str(o, "maxAmount"), "PREP_FLAG", str(o, "perpetualFlag"),
                    "ST_DATE", LocalDate.parse(str(o, "startDate")).format(day), "EN_DATE", LocalDate.parse(str(o, "endDate")).format(day),
                    "MMRN", mmrn, "REG_STATUS", "PE", "AGGR_STATUS", "PE", "PRN", prn, "ACT_STATUS", "0"));
        }
        return reply(errors, String.join("\n", errors), "message", "Mandate registered", "mmrn", mmrn, "uniqueRefNo", prn,
                "approveLink", "http://" + r.header("Host") + "/mfu/v1/approve?can=" + str(o, "can") + "&mmrn=" + mmrn);
    }

    private static Object mandateStatus(StubServer s, String can, String mmrn) {
        JsonObject otm = entry(s.find("cans", "CAN_ID", can), "OTMLIST", "MMRN", mmrn);
        return otm == null ? obj("code", 0, "message", "Mandate not found")
                : obj("code", 1, "message", "", "mmrnRegStatus", str(otm, "REG_STATUS"), "mmrnAggrStatus", str(otm, "AGGR_STATUS"), "paymentReferenceNo", str(otm, "PRN"));
    }

    /** A CAN's state; while its nominee is unverified, the primary holder's verification link. */
    private static Object canStatus(StubServer s, Request r, String id) {
        JsonObject can = s.find("cans", "CAN_ID", id);
        if (can == null) {
            return obj("code", 0, "message", "CAN not found");
        }
        JsonObject o = obj("code", 1, "message", "", "can", id, "status", "1".equals(str(can, "ACT_STATUS")) ? "Active" : "Provisional");
        if ("PENDING".equals(str(can, "nominee"))) {
            o.addProperty("primaryHolderNomineeLink", "http://" + r.header("Host") + "/mfu/v1/nominee?can=" + id);
        }
        return o;
    }

    private static Object proof(StubServer s, Request r, String id) {
        JsonObject can = s.find("cans", "CAN_ID", id);
        if (can == null || r.param("actionType") == null || r.param("imageType") == null || !r.parts.containsKey("file") || r.parts.get("file").length == 0) {
            return obj("code", 0, "message", can == null ? "CAN not found" : "The proof image is missing");
        }
        can.addProperty("proofs", num(str(can, "proofs")) + 1);
        return obj("code", 1, "message", "Proof uploaded");
    }

    /** The provider's CAN form for the signed-in user: holder and up to three bank accounts. */
    private static String canForm(StubServer s, Request r) {
        JsonObject login = s.login(r.param("userName"), r.param("password"));
        JsonObject inv = login == null ? null : s.find("investors", "invid", str(login, "invid"));
        if (inv == null) {
            return page(r, "Invalid user.", null);
        }
        StringBuilder form = new StringBuilder("<html><body><form method='post' action='/can-criteria/create'>");
        for (String hidden : new String[]{"userName", "password", "arn", "euin"}) {
            form.append("<input type='hidden' name='").append(hidden).append("' value='").append(esc(r.param(hidden) == null ? "" : r.param(hidden))).append("'>");
        }
        form.append("Name <input name='name' value='").append(esc(str(inv, "invname"))).append("'> PAN <input name='pan' value='").append(str(inv, "invpan"))
                .append("'> Date of birth <input name='dob' value='").append(str(inv, "invdob")).append("'>");
        for (int i = 1; i <= 3; i++) {
            form.append("<p>Bank ").append(i).append(": name <input name='bankName").append(i).append("'> account <input name='acNo").append(i)
                    .append("'> type <input name='acType").append(i).append("' value='SB'> IFSC <input name='ifsc").append(i).append("'> MICR <input name='micr").append(i).append("'></p>");
        }
        return form.append("<input type='submit' value='Create CAN'></form></body></html>").toString();
    }

    /** Creates a provisional CAN with the form's banks, its nominee yet to verify, then goes on to the success page. */
    private static String createCan(StubServer s, Request r) {
        JsonObject login = s.login(r.param("userName"), r.param("password"));
        JsonArray banks = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            String acNo = r.param("acNo" + i);
            if (acNo != null && !acNo.isEmpty()) {
                banks.add(obj("BANK_ID", String.valueOf(i), "BANK_NAME", r.param("bankName" + i), "BANK_MICR", r.param("micr" + i),
                        "BANK_IFSC", r.param("ifsc" + i), "BANK_AC_NO", acNo, "BANK_AC_TYPE", r.param("acType" + i)));
            }
        }
        if (login == null || banks.size() == 0 || r.param("pan") == null || r.param("pan").isEmpty()) {
            return page(r, login == null ? "Invalid user." : "A PAN and at least one bank account are required.", null);
        }
        String id = "15CN" + (1001 + s.list("cans").size());
        s.list("cans").add(obj("INV_ID", str(login, "invid"), "CAN_ID", id, "CAN_TAG", r.param("name"), "HOLDING", "SI", "RESI_STATUS", "RI", "ACT_STATUS", "0",
                "1ST_APPL_NAME", r.param("name"), "1ST_APPL_PAN", r.param("pan"), "1ST_APPL_DATE", r.param("dob"),
                "BANKLIST", banks, "OTMLIST", new JsonArray(), "NOMINEELIST", new JsonArray(), "nominee", "PENDING", "proofs", 0));
        return page(r, "CAN " + id + " is created.", "/can-creation-success?can=" + id + "&bankCount=" + banks.size());
    }
}
