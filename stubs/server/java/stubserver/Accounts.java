// Stand-in for the account-opening paths: the NSE and BSE masters, account creation, client codes:
// the paths of that area, computed from the seed data and what the app has sent. A new IIN (NSE
// CREATE_CUSTOMER) or BSE client code (generatebseclientcode, /bse/v2/account) is issued and kept;
// savenseiin / savebsecode put it in the investor's "iins" / "bsecodes", which gettxngw lists.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Accounts {

    private static final String PAN = "[A-Z]{5}[0-9]{4}[A-Z]", IFSC = "[A-Z]{4}0[A-Z0-9]{6}";

    static void register(StubServer s) {
        String[][] masters = {{"TAX", "tax", "tax_master"}, {"HOLDING_NATURE", "holding", "holding_nature"},
                {"OCCUPATION", "occupation", "occupation_master"}, {"COUNTRY", "country", "country_master"},
                {null, "state", "state_master"}, {null, "actype", "ac_type_master"}};
        for (String[] m : masters) {
            if (m[0] != null) {
                s.nse(m[0], r -> s.login(r.param("userName"), r.param("password")) == null
                        ? Nse.dataSet(1, "<return_msg>Invalid credentials</return_msg>") : master(s, m[2]));
            }
            s.route("/mftools/websvc/bse." + m[1] + ".asp", r -> {
                r.type = "application/xml; charset=utf-8";
                return master(s, m[2]);
            });
        }
        s.nse("CREATE_CUSTOMER", r -> createCustomer(s, r));
        s.service("getinvestordetails", r -> investorDetails(s, r));
        s.service("savenseiin", r -> saveIin(s, r));
        s.route("/nse/v1/account", r -> nseAccount(s, r));
        s.service("generatebseclientcode", r -> clientCode(s, r));
        s.route("/bse/v2/account", r -> bseAccount(s, r));
        s.service("savebsecode", r -> saveBseCode(s, r));
    }

    /** One master as the compact DataSet the app parses: a record element per entry, its fields as children. */
    private static String master(StubServer s, String tag) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : s.data.getAsJsonObject("accountMasters").getAsJsonArray(tag)) {
            b.append('<').append(tag).append('>');
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                b.append('<').append(f.getKey()).append('>').append(f.getValue().getAsString()).append("</").append(f.getKey()).append('>');
            }
            b.append("</").append(tag).append('>');
        }
        return Nse.dataSet(0, b.toString());
    }

    /** The record of a master whose field has the value, or null. */
    private static JsonObject masterRecord(StubServer s, String tag, String field, String value) {
        for (JsonElement e : s.data.getAsJsonObject("accountMasters").getAsJsonArray(tag)) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean inMaster(StubServer s, String tag, String field, String value) {
        return masterRecord(s, tag, field, value) != null;
    }

    /** The investor's name, date of birth and the details KYC keeps (investorDetails), for the first step. */
    private static Object investorDetails(StubServer s, Request r) {
        JsonObject inv = s.investor(r);
        if (inv == null) {
            return fail("Investor not found");
        }
        JsonObject d = s.find("investorDetails", "invid", str(inv, "invid"));
        JsonObject out = obj("name", str(inv, "invname"), "dob", str(inv, "invdob"));
        for (String k : new String[]{"gender", "birth_place", "income", "add1", "city", "state", "pincode"}) {
            out.addProperty(k, str(inv, k).isEmpty() ? str(d, k) : str(inv, k));
        }
        return obj("code", 1, "results", List.of(out));
    }

    /** NSE CREATE_CUSTOMER: checks the broker's login and the form, then issues the next IIN. */
    private static Object createCustomer(StubServer s, Request r) {
        Map<String, String> f = new HashMap<>();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(r.body);
        while (m.find()) {
            f.put(m.group(1), m.group(2).replace("&amp;", "&"));
        }
        JsonObject login = s.login(r.param("userName"), r.param("password"));
        JsonObject adv = login == null ? null : s.find("advisors", "ARN", str(s.find("investors", "invid", str(login, "invid")), "arn"));
        if (adv == null || adv != Nse.advisor(s, f.get("appln_id"), f.get("password"), f.get("broker_code"))) {
            return Nse.dataSet(1, "<return_msg>Invalid NSE credentials</return_msg>");
        }
        List<String> errors = new ArrayList<>();
        check(errors, !blank(f, "inv_name"), "Investor name is mandatory");
        check(errors, f.getOrDefault("pan", "").matches(PAN), "Invalid PAN");
        check(errors, date(f.get("dob"), "dd-MMM-yyyy"), "Invalid date of birth");
        check(errors, inMaster(s, "tax_master", "TAX_STATUS_CODE", f.get("tax_status")), "Invalid tax status");
        check(errors, inMaster(s, "holding_nature", "hold_nature_code", f.get("hold_nature")), "Invalid holding nature");
        check(errors, inMaster(s, "occupation_master", "occupation_code", f.get("occupation")), "Invalid occupation");
        check(errors, !blank(f, "addr1") && !blank(f, "city") && !blank(f, "state"), "Address, city and state are mandatory");
        check(errors, f.getOrDefault("pincode", "").matches("[1-9][0-9]{5}"), "Invalid pincode");
        check(errors, f.getOrDefault("mobile_no", "").matches("[0-9]{10}"), "Invalid mobile number");
        check(errors, f.getOrDefault("email", "").matches("[^@ ]+@[^@ ]+\\.[^@ ]+"), "Invalid email");
        check(errors, !blank(f, "bank_name") && !blank(f, "acc_no") && !blank(f, "acc_type"), "Bank name, account number and type are mandatory");
        check(errors, f.getOrDefault("ifsc_code", "").matches(IFSC), "Invalid IFSC code");
        check(errors, "SI".equals(f.get("hold_nature")) || f.getOrDefault("jh1_pan", "").matches(PAN), "Invalid joint holder 1 PAN");
        JsonObject existing = s.find("nseCustomers", "pan", f.get("pan"));
        check(errors, existing == null, "An IIN already exists for this PAN: " + str(existing, "IIN"));
        if (!errors.isEmpty()) {
            StringBuilder b = new StringBuilder();
            errors.forEach(e -> b.append("<return_msg>").append(e).append("</return_msg>"));
            return Nse.dataSet(1, b.toString());
        }
        // IINs are counted up here from the largest one known, while NSE issues its own.
        long iin = 5011223300L;
        for (String key : new String[]{"iins", "nseCustomers"}) {
            for (JsonElement e : s.list(key)) {
                iin = Math.max(iin, Long.parseLong(str(e.getAsJsonObject(), "IIN")));
            }
        }
        String id = String.valueOf(iin + 1);
        JsonObject c = new JsonObject();
        f.forEach(c::addProperty);
        c.addProperty("IIN", id);
        s.list("nseCustomers").add(c);
        // The IIN's bank, named from the IFSC directory when known, for its mandates.
        String bankName = str(s.find("bsebanks", "IFSC_PREFIX", f.get("ifsc_code").substring(0, 4)), "BANK_NAME");
        s.list("nseBanks").add(obj("IIN", id, "BANK_NAME", bankName.isEmpty() ? f.get("bank_name") : bankName, "BANK_CODE", f.get("bank_name"),
                "AC_NO", f.get("acc_no"), "AC_TYPE", f.get("acc_type"), "IFSC_CODE", f.get("ifsc_code"), "BRANCH_NAME", f.get("branch_name"), "BRANCH_COUNTRY", "India"));
        return Nse.dataSet(0, "<return_msg>IIN created : " + id + "</return_msg>");
    }

    /** savenseiin: assigns an issued IIN to the logged-in investor, with the details IIN_DETAILS gives. */
    private static Object saveIin(StubServer s, Request r) {
        JsonObject c = s.find("nseCustomers", "IIN", r.param("iin"));
        if (c == null || s.find("iins", "IIN", r.param("iin")) != null) {
            return fail("IIN not found or already assigned");
        }
        s.list("iins").add(obj("INV_ID", str(r.login, "invid"), "IIN", r.param("iin"), "IS_IIN_ACTIVE", "Y",
                "IIN_TAG", tag(r, "primary_name", "jh1_name", "jh2_name"), "FH_PAN_NO", str(c, "pan"),
                "HOLD_NATURE_DESC", str(masterRecord(s, "holding_nature", "hold_nature_code", str(c, "hold_nature")), "hold_nature_desc"),
                "TAX_STATUS_DESC", str(masterRecord(s, "tax_master", "TAX_STATUS_CODE", str(c, "tax_status")), "TAX_STATUS_DESC"),
                "BANK_NAME", str(s.find("nseBanks", "IIN", r.param("iin")), "BANK_NAME"), "AC_NO", str(c, "acc_no"), "NOM1_NAME", str(c, "nominee1_name")));
        return obj("code", 1, "message", "IIN saved");
    }

    /** /nse/v1/account: keeps the transaction account of an assigned IIN. */
    private static Object nseAccount(StubServer s, Request r) {
        JsonObject a = r.json();
        if (s.login(str(a, "userName"), str(a, "password")) == null) {
            return obj("success", false, "message", "Invalid credentials");
        }
        if (s.find("iins", "IIN", str(a, "clientCode")) == null || s.find("nseAccounts", "clientCode", str(a, "clientCode")) != null) {
            return obj("success", false, "message", "IIN " + str(a, "clientCode") + " is not assigned or already has an account");
        }
        if (str(a, "cancelledChequeImage").isEmpty()) {
            return obj("success", false, "message", "Cancelled cheque image is required");
        }
        s.list("nseAccounts").add(a);
        return obj("success", true, "message", "Your transaction account with IIN " + str(a, "clientCode") + " has been created.");
    }

    /** generatebseclientcode: a code not yet used, from the investor's initials and id; kept as issued. */
    private static Object clientCode(StubServer s, Request r) {
        JsonObject inv = s.investor(r);
        StringBuilder base = new StringBuilder();
        for (String w : str(inv, "invname").split(" ")) {
            base.append(w.isEmpty() ? "" : w.substring(0, 1).toUpperCase(Locale.ROOT));
        }
        base.append(str(inv, "invid"));
        String code = base.toString();
        for (int n = 1; s.find("bsecodes", "CODE", code) != null || s.find("bseClients", "clientCode", code) != null; n++) {
            code = base + String.valueOf(n);
        }
        s.list("bseClients").add(obj("clientCode", code, "INV_ID", str(inv, "invid"), "status", "ISSUED"));
        return obj("code", 1, "bsecode", code);
    }

    /** /bse/v2/account: registers an issued client code with BSE once its form is complete. */
    private static Object bseAccount(StubServer s, Request r) {
        JsonObject a = r.json();
        JsonObject c = s.find("bseClients", "clientCode", str(a, "clientCode"));
        List<String> errors = new ArrayList<>();
        check(errors, s.login(str(a, "userName"), str(a, "password")) != null, "Invalid credentials");
        check(errors, c != null && "ISSUED".equals(str(c, "status")), "Client code " + str(a, "clientCode") + " was not issued or is already registered");
        check(errors, !str(a, "applicantFirstName").isEmpty() && str(a, "applicantPan").matches(PAN), "Applicant name and a valid PAN are required");
        check(errors, date(str(a, "applicantDob"), "dd/MM/yyyy"), "Invalid date of birth");
        check(errors, inMaster(s, "tax_master", "TAX_STATUS_CODE", str(a, "taxStatus")), "Invalid tax status");
        check(errors, !str(a, "applicantAddLine1").isEmpty() && !str(a, "applicantCity").isEmpty() && str(a, "applicantPinCode").matches("[1-9][0-9]{5}"), "Address, city and a valid pincode are required");
        check(errors, !str(a, "accountNo1").isEmpty() && str(a, "ifscCode1").matches(IFSC), "Bank account and a valid IFSC are required");
        check(errors, !str(a, "applicantSignature").isEmpty() && !str(a, "cancelledChequeImage").isEmpty(), "Signature and cancelled cheque images are required");
        if (!errors.isEmpty()) {
            return obj("success", false, "message", String.join("\n", errors));
        }
        c.addProperty("status", "REGISTERED");
        c.add("account", a);
        return obj("success", true, "message", "Client code " + str(c, "clientCode") + " has been registered with BSE StAR MF.");
    }

    /** savebsecode: assigns a registered client code to the logged-in investor. */
    private static Object saveBseCode(StubServer s, Request r) {
        JsonObject c = s.find("bseClients", "clientCode", r.param("bsecode"));
        if (c == null || !"REGISTERED".equals(str(c, "status")) || s.find("bsecodes", "CODE", r.param("bsecode")) != null) {
            return fail("Client code not registered or already assigned");
        }
        s.list("bsecodes").add(obj("INV_ID", str(r.login, "invid"), "CODE", r.param("bsecode"), "BANK_AC_NO", r.param("bank_ac_no"),
                "INV_PAN", str(c.getAsJsonObject("account"), "applicantPan"), "CODE_TAG", tag(r, "primary_name", "jh1_name", "jh2_name")));
        return obj("code", 1, "message", "Client code saved");
    }

    /** The holders' names as the account's tag: "first joint second joint third". */
    private static String tag(Request r, String... fields) {
        List<String> names = new ArrayList<>();
        for (String f : fields) {
            String v = r.param(f) == null ? "" : r.param(f).trim();
            if (!v.isEmpty()) {
                names.add(v);
            }
        }
        return String.join(" joint ", names);
    }

    private static void check(List<String> errors, boolean ok, String message) {
        if (!ok) {
            errors.add(message);
        }
    }

    private static boolean blank(Map<String, String> f, String k) {
        return f.getOrDefault(k, "").trim().isEmpty();
    }

    private static boolean date(String text, String pattern) {
        try {
            SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
            df.setLenient(false);
            df.parse(text == null ? "" : text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
