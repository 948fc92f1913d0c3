// Stand-in for the fintech gateway's NSE API (/nse/v1/callApi): the call's apiName picks the handler
// that an area registered with StubServer.nse; the reply is the compact <DataSet> XML the app parses.
// This area's calls: an IIN's banks and mandates, mandate registration, purchase, redemption and
// switch orders, checked against the advisor's NSE login, the IIN and its banks and mandates; the
// payment and e-mandate pages they link to; and the company site's txn.return.html, where those
// pages send the investor back and which completes the payment (ordered cart lines go) or mandate.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Nse {

    /** Mandate states a purchase may be paid from. */
    private static final List<String> USABLE = Arrays.asList("ACCEPTED", "ASSIGNED TO AGENCY", "SCAN IMAGE NOT UPLOADED", "RECEIVED BY EXCHANGE");

    static void register(StubServer s) {
        s.route("/nse/v1/callApi", r -> {
            StubServer.Handler h = s.nseApis.get(r.param("apiName"));
            if (h == null) {
                r.status = 404;
                return fail("Unknown apiName");
            }
            r.type = "application/xml; charset=utf-8";
            return h.handle(r);
        });
        s.nse("ADDL_BANK_MANDATE", r -> records(s, r, "nseBanks", "No bank account is registered with this IIN"));
        s.nse("ACH_MANDATE_REPORT", r -> records(s, r, "nseMandates", "No mandate found for this IIN"));
        s.nse("ACH_MANDATE_REGISTRATIONS", r -> registerMandate(s, r));
        s.nse("PURCHASE_TRXN", r -> order(s, r, "product_code"));
        s.nse("REDEMPTION_TRXN", r -> order(s, r, "R"));
        s.nse("SWITCH_TRXN", r -> order(s, r, "W"));
        s.route("/nse/v1/pay", r -> page(r, s.find("nseOrders", "TRXN_NO", r.param("trxn")), "Pay Rs ", "amount", "PaymentStatus"));
        s.route("/nse/v1/emandate", r -> page(r, s.find("nseMandates", "UNIQUE_REF_NO", r.param("ref")), "Authorise a debit mandate of up to Rs ", "AMOUNT", "Status"));
        s.route("/finnsys/app/txn.return.html", r -> returned(s, r));
    }

    /** A reply: service_return_code then the given elements, compact, as the app's parsers read it. */
    static String dataSet(int returnCode, String elements) {
        return "<DataSet><service_return_code>" + returnCode + "</service_return_code>" + elements + "</DataSet>";
    }

    /** A refusal: code 1 with each reason as a return_msg. */
    private static String refused(List<String> reasons) {
        StringBuilder out = new StringBuilder();
        for (String reason : reasons) {
            out.append("<return_msg>").append(esc(reason)).append("</return_msg>");
        }
        return dataSet(1, "<service_response>" + out + "</service_response>");
    }

    /** A record as one element: its fields whose names start in capitals, empty ones left out. */
    private static String element(String name, JsonObject record) {
        StringBuilder out = new StringBuilder("<" + name + ">");
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            String value = str(record, e.getKey());
            if (Character.isUpperCase(e.getKey().charAt(0)) && !value.isEmpty()) {
                out.append("<").append(e.getKey()).append(">").append(esc(value)).append("</").append(e.getKey()).append(">");
            }
        }
        return out + "</" + name + ">";
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(Element e, String tag) {
        NodeList found = e.getElementsByTagName(tag);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }

    /** The advisor whose gateway holds these NSE credentials, or null. */
    static JsonObject advisor(StubServer s, String applicationId, String password, String brokerCode) {
        for (JsonElement a : s.list("advisors")) {
            JsonObject gw = a.getAsJsonObject().getAsJsonObject("gateway");
            if (gw != null && str(gw, "NSE_APPL_ID").equals(applicationId) && str(gw, "NSE_PWD").equals(password)
                    && str(gw, "NSE_BROK_CODE").equals(brokerCode)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    static double num(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The posted XML's root, with the reasons (into errors) why the gateway would refuse the caller. */
    private static Element request(StubServer s, Request r, List<String> errors) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.bytes)).getDocumentElement();
        if (s.login(r.param("userName"), r.param("password")) == null) {
            errors.add("Invalid user");
        }
        if (advisor(s, text(root, "appln_id"), text(root, "password"), text(root, "broker_code")) == null) {
            errors.add("Invalid NSE credentials");
        }
        if (!"Y".equals(str(s.find("iins", "IIN", text(root, "iin")), "IS_IIN_ACTIVE"))) {
            errors.add("IIN " + text(root, "iin") + " is not active");
        }
        return root;
    }

    /** The IIN's records of one list (banks, mandates), each as a service_response. */
    private static String records(StubServer s, Request r, String key, String none) throws Exception {
        List<String> errors = new ArrayList<>();
        Element req = request(s, r, errors);
        StringBuilder out = new StringBuilder();
        for (JsonObject record : s.where(key, "IIN", text(req, "iin"))) {
            out.append(element("service_response", record));
        }
        if (errors.isEmpty() && out.length() == 0) {
            errors.add(none);
        }
        return errors.isEmpty() ? dataSet(0, out.toString()) : refused(errors);
    }

    private static JsonObject bank(StubServer s, String iin, String accountNo) {
        for (JsonObject b : s.where("nseBanks", "IIN", iin)) {
            if (str(b, "AC_NO").equals(accountNo)) {
                return b;
            }
        }
        return null;
    }

    /** A new ACH mandate on one of the IIN's banks: pending until the investor authorises it on the e-mandate page. */
    private static String registerMandate(StubServer s, Request r) throws Exception {
        List<String> errors = new ArrayList<>();
        Element req = request(s, r, errors);
        String iin = text(req, "iin");
        JsonObject bank = bank(s, iin, text(req, "acc_no"));
        if (bank == null) {
            errors.add("Account " + text(req, "acc_no") + " is not registered with this IIN");
        }
        if (num(text(req, "ach_amount")) <= 0) {
            errors.add("Invalid ACH amount");
        }
        if ("E".equals(text(req, "process_mode")) && !Arrays.asList("NET", "DC").contains(text(req, "channel_type"))) {
            errors.add("Invalid channel type");
        }
        if (!errors.isEmpty()) {
            return refused(errors);
        }
        String ref = "ACH" + (1000 + s.list("nseMandates").size() + 1);
        s.list("nseMandates").add(obj("IIN", iin, "ACH_MANDATE_STATUS", "PENDING", "UMRN_NO", "PENDING", "UNIQUE_REF_NO", ref,
                "FROM_DATE", text(req, "ach_fromdate"), "TO_DATE", text(req, "ach_todate"), "AMOUNT", text(req, "ach_amount"),
                "BANK_NAME", str(bank, "BANK_NAME"), "ACCOUNT_NO", str(bank, "AC_NO"), "IFSC_CODE", str(bank, "IFSC_CODE"),
                "callback", text(req, "client_callback_url")));
        return dataSet(0, "<service_response><UNIQUE_REF_NO>" + ref + "</UNIQUE_REF_NO><eMandatelink>"
                + esc("http://" + r.header("Host") + "/nse/v1/emandate?ref=" + ref) + "</eMandatelink></service_response>");
    }

    /**
     * A purchase (its sub_trxn_type), redemption (R) or switch (W) order. A purchase paid online
     * gets a payment link and waits for its payment; one paid by mandate, like a redemption or
     * switch, waits for the investor's approval by e-mail.
     */
    private static String order(StubServer s, Request r, String kind) throws Exception {
        List<String> errors = new ArrayList<>();
        Element req = request(s, r, errors);
        String iin = text(req, "iin");
        boolean purchase = "product_code".equals(kind);
        String type = purchase ? text(req, "sub_trxn_type") : kind;
        NodeList children = req.getElementsByTagName("childtrans");
        if (children.getLength() == 0 || !text(req, "trans_count").equals(String.valueOf(children.getLength()))) {
            errors.add("trans_count does not match the transactions");
        }
        double total = 0;
        JsonArray lines = new JsonArray();
        for (int i = 0; i < children.getLength(); i++) {
            Element child = (Element) children.item(i);
            String product = text(child, purchase ? "product_code" : "W".equals(kind) ? "source_product_code" : "product_code");
            if (purchase) {
                total += num(text(child, "amount"));
                if (num(text(child, "amount")) <= 0) {
                    errors.add("Invalid amount for " + product);
                }
            } else {
                if (text(child, "folio").isEmpty()) {
                    errors.add("Folio is required for " + product);
                }
                if (!"Y".equals(text(child, "all_units")) && num(text(child, "amt_unit")) <= 0) {
                    errors.add("Invalid amount or units for " + product);
                }
                if ("W".equals(kind) && text(child, "target_product_code").isEmpty()) {
                    errors.add("Target scheme is required for " + product);
                }
            }
            lines.addAll(cartLines(s, str(s.find("iins", "IIN", iin), "INV_ID"), type, product));
        }
        String mode = text(req, "payment_mode");
        boolean online = purchase && !"M".equals(mode);
        if (purchase && "M".equals(mode)) {
            JsonObject mandate = s.find("nseMandates", "UMRN_NO", text(req, "umrn"));
            if (mandate == null || !iin.equals(str(mandate, "IIN")) || !USABLE.contains(str(mandate, "ACH_MANDATE_STATUS"))) {
                errors.add("No accepted mandate " + text(req, "umrn") + " for this IIN");
            } else if (num(str(mandate, "AMOUNT")) < total) {
                errors.add("Amount exceeds the mandate limit");
            }
        } else if (online && !Arrays.asList("OL", "UPI").contains(mode)) {
            errors.add("Invalid payment mode " + mode);
        } else if (online && bank(s, iin, text(req, "ac_no")) == null) {
            errors.add("Account " + text(req, "ac_no") + " is not registered with this IIN");
        }
        if (purchase && num(text(req, "instrm_amount")) != total) {
            errors.add("Instrument amount does not match the transactions");
        }
        if (!errors.isEmpty()) {
            return refused(errors);
        }
        String trxn = String.valueOf(700001 + s.list("nseOrders").size());
        s.list("nseOrders").add(obj("TRXN_NO", trxn, "iin", iin, "type", type, "amount", total, "lines", lines,
                "status", online ? "PAYMENT_PENDING" : "APPROVAL_PENDING", "callback", text(req, "Client_callback_url")));
        String link = online && "Y".equals(text(req, "Return_paymnt_flag"))
                ? "<Paymentlink>" + esc("Pay at '" + "http://" + r.header("Host") + "/nse/v1/pay?trxn=" + trxn + "'") + "</Paymentlink>" : "";
        return dataSet(0, "<service_response><Trxn_No>" + trxn + "</Trxn_No>" + link + "</service_response>");
    }

    /** The ids of the investor's cart lines of one type and scheme. */
    static JsonArray cartLines(StubServer s, String invid, String type, String product) {
        JsonArray ids = new JsonArray();
        for (JsonObject line : s.where("cart", "invid", invid)) {
            if (str(line, "sub_txn_type").equals(type) && str(line, "prod_code").equals(product)) {
                ids.add(str(line, "id"));
            }
        }
        return ids;
    }

    /** Drops the cart lines with these ids. */
    static void clearCart(StubServer s, JsonArray ids) {
        JsonArray cart = s.list("cart");
        for (int i = cart.size() - 1; i >= 0; i--) {
            if (ids.contains(new JsonPrimitive(str(cart.get(i).getAsJsonObject(), "id")))) {
                cart.remove(i);
            }
        }
    }

    /** The payment or e-mandate page: go on to the caller's return URL with SUCCESS, or cancel with FAILED. */
    private static String page(Request r, JsonObject record, String what, String amountField, String statusName) {
        r.type = "text/html; charset=utf-8";
        if (record == null) {
            r.status = 404;
            return "<html><body>No such request.</body></html>";
        }
        String back = str(record, "callback") + (record.has("TRXN_NO") ? "?TrxnNo=" + str(record, "TRXN_NO")
                : "?IIN=" + str(record, "IIN") + "&UniqueRefNo=" + str(record, "UNIQUE_REF_NO")) + "&" + statusName + "=";
        return "<html><body><p>" + what + str(record, amountField) + "</p><p><a href='" + back + "SUCCESS&Remarks=Done'>Proceed</a></p>"
                + "<p><a href='" + back + "FAILED&Remarks=Cancelled'>Cancel</a></p></body></html>";
    }

    /** The company site's return page: a paid order drops its cart lines; an authorised mandate gets its UMRN. */
    private static String returned(StubServer s, Request r) {
        r.type = "text/html; charset=utf-8";
        JsonObject order = s.find("nseOrders", "TRXN_NO", r.param("TrxnNo"));
        JsonObject mandate = s.find("nseMandates", "UNIQUE_REF_NO", r.param("UniqueRefNo"));
        boolean ok = "SUCCESS".equalsIgnoreCase(r.param(order != null ? "PaymentStatus" : "Status"));
        if (order != null && "PAYMENT_PENDING".equals(str(order, "status"))) {
            order.addProperty("status", ok ? "PAID" : "PAYMENT_FAILED");
            if (ok) {
                clearCart(s, order.getAsJsonArray("lines"));
            }
        } else if (mandate != null && "PENDING".equals(str(mandate, "ACH_MANDATE_STATUS"))) {
            mandate.addProperty("ACH_MANDATE_STATUS", ok ? "ACCEPTED" : "REJECTED");
            mandate.addProperty("UMRN_NO", ok ? "UMRN" + str(mandate, "UNIQUE_REF_NO").substring(3) + str(mandate, "IIN") : "");
        }
        return "<html><body>" + (ok ? "Thank you. You may close this page." : "The request was not completed.") + "</body></html>";
    }
}
