// Stand-in for the fintech gateway's KYC API (/kyc/v1/) and what the KYC screens reach beside it:
// ipapi's /json (the country of the caller's address, from the seed's "ipapi" table), the document
// host's /api/files/upload, the e-sign page, and the company site's updateinvestor. Each onboarding
// keeps its steps; recognition reads back what the seed's "kycDocuments" holds for the investor's
// documents, one side per uploaded image; verification of a complete onboarding makes the
// investor's KYC status SUBMITTED.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import stubserver.StubServer.Request;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

/**
 * Keeps each investor's onboarding as a record in the shared onboardings list, found by the token
 * sent as Authorization. The calls must come in order: a channel login needs a company-site login,
 * an onboarding login needs that channel, and a contract needs a verified video.
 * verificationEngine fails until every field in STEPS is set, and those fields are set by
 * recognition of a PAN, the forms, the video and the e-sign page.
 */
class Kyc {

    /** What an onboarding must hold before verification, by its field, and how a missing one reads. */
    private static final String[][] STEPS = {{"identity", "identity proof"}, {"addressProof", "address proof"},
            {"corrAddressProof", "correspondence address proof"}, {"videoVerified", "video"},
            {"esignedFile", "e-sign"}, {"userForensics", "user forensics"}};

    static void register(StubServer s) {
        s.route("/kyc/v1/status", r -> {
            JsonObject inv = s.find("investors", "invid", r.param("investorId"));
            if (inv == null) {
                return obj("success", false, "message", "Investor not found");
            }
            // the KYC of the PAN asked about: a PAN no investor holds is not KYC-compliant
            JsonObject holder = s.find("investors", "invpan", r.param("pan"));
            String stat = holder == null ? "" : str(holder, "kycstat");
            String status = stat.isEmpty() || "-".equals(stat) ? "UNKNOWN" : stat;
            return obj("success", true, "message", "KYC status: " + status, "data", obj("kycStatus", status));
        });
        s.route("/json", r -> {
            String ip = r.header("X-Forwarded-For").isEmpty() ? "127.0.0.1" : r.header("X-Forwarded-For").split(",")[0].trim();
            JsonObject at = s.find("ipapi", "ip", ip);
            return at != null ? at : obj("ip", ip, "error", true, "reason", "Address not found");
        });
        s.route("/kyc/v1/channels/login", r -> channelLogin(s, r));
        s.route("/kyc/v1/onboardings/login", r -> onboardingLogin(s, r));
        s.route("/kyc/v1/onboardings/execute", r -> execute(s, r));
        s.route("/kyc/v1/onboardings/contract", r -> contract(s, r));
        s.route("/kyc/v1/onboardings/updateForm", r -> updateForm(s, r));
        s.route("/api/files/upload", r -> upload(s, r));
        s.route("/kyc/esign/", r -> esign(s, r));
        s.service("updateinvestor", r -> {
            JsonObject inv = s.investor(r);
            for (String k : new String[]{"invname", "gender", "invdob", "invpan", "add1", "city", "state", "pincode", "birth_place", "income"}) {
                if (r.param(k) != null) {
                    inv.addProperty(k, r.param(k));
                }
            }
            return obj("code", 1, "message", "Investor updated");
        });
    }

    /** An error reply in the shape the KYC screens read: error.message and error.details[0].message. */
    private static JsonObject error(Request r, int status, String message) {
        r.status = status;
        JsonArray details = new JsonArray();
        details.add(obj("message", message));
        return obj("error", obj("message", message, "details", details));
    }

    /** The onboarding a call's Authorization names, with its merchantId when the body sends one. */
    private static JsonObject onboarding(StubServer s, Request r, JsonObject body) {
        JsonObject ob = s.find("onboardings", "id", r.header("Authorization"));
        return ob == null || body != null && !str(ob, "userId").equals(str(body, "merchantId")) ? null : ob;
    }

    /** The channel of a company-site login: its usr/pwd must be a login the site handed out for the investor. */
    private static Object channelLogin(StubServer s, Request r) {
        JsonObject b = r.json();
        JsonObject login = s.login(str(b, "userName"), str(b, "password"));
        if (login == null || !str(login, "invid").equals(str(b, "investorId"))) {
            return error(r, 401, "Invalid channel credentials");
        }
        JsonObject ch = obj("id", s.token(), "userId", "ch" + s.token(), "invid", str(login, "invid"));
        s.list("kycChannels").add(ch);
        return obj("id", str(ch, "id"), "userId", str(ch, "userId"));
    }

    /** The investor's onboarding (one each, kept across logins); 502 when the profile sent is not the investor's. */
    private static Object onboardingLogin(StubServer s, Request r) {
        JsonObject b = r.json();
        JsonObject ch = s.find("kycChannels", "id", r.header("Authorization"));
        if (ch == null || !str(ch, "userId").equals(str(b, "channelId"))) {
            return error(r, 401, "Invalid channel");
        }
        JsonObject inv = s.find("investors", "invid", str(ch, "invid"));
        if (!str(inv, "invname").equals(str(b, "name")) || !str(inv, "mobile").equals(str(b, "phone"))
                || !str(inv, "invemail").equalsIgnoreCase(str(b, "email"))) {
            return error(r, 502, "Profile details do not match the investor's");
        }
        JsonObject ob = s.find("onboardings", "invid", str(inv, "invid"));
        if (ob == null) {
            ob = obj("id", s.token(), "userId", "m" + s.token(), "invid", str(inv, "invid"), "steps", new JsonArray());
            s.list("onboardings").add(ob);
        }
        return obj("id", str(ob, "id"), "userId", str(ob, "userId"));
    }

    /** Keeps an uploaded file (multipart file + ttl) for the onboarding; its directURL points back here. */
    private static Object upload(StubServer s, Request r) {
        JsonObject ob = onboarding(s, r, null);
        if (ob == null) {
            return error(r, 401, "Invalid authorization");
        }
        if (!r.parts.containsKey("file") || r.parts.get("file").length == 0 || r.param("ttl") == null) {
            return error(r, 400, "file and ttl are required");
        }
        String url = "http://" + r.header("Host") + "/api/files/" + s.token() + ".bin";
        s.list("kycFiles").add(obj("directURL", url, "onboarding", str(ob, "id"), "size", r.parts.get("file").length, "ttl", r.param("ttl")));
        return obj("file", obj("directURL", url));
    }

    /** True when the URL is a file this onboarding uploaded. */
    private static boolean uploaded(StubServer s, JsonObject ob, JsonElement url) {
        JsonObject f = url == null || url.isJsonNull() ? null : s.find("kycFiles", "directURL", url.getAsString());
        return f != null && str(f, "onboarding").equals(str(ob, "id"));
    }

    private static Object execute(StubServer s, Request r) {
        JsonObject b = r.json();
        JsonObject ob = onboarding(s, r, b);
        if (ob == null) {
            return error(r, 401, "Invalid authorization");
        }
        JsonObject in = b.getAsJsonObject("inputData");
        JsonObject data = in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject();
        ob.getAsJsonArray("steps").add(obj("service", str(in, "service"), "type", str(in, "type"), "task", str(in, "task"),
                "proofType", str(data, "proofType")));
        switch (str(in, "service") + "/" + str(in, "task")) {
            case "identity/autoRecognition":
                return recognise(s, ob, str(in, "type"), data);
            case "video/start":
                ob.addProperty("transactionId", s.token());
                ob.addProperty("randNumber", String.valueOf(ThreadLocalRandom.current().nextInt(1000, 10000)));
                JsonArray started = new JsonArray();
                started.add(obj("transactionId", str(ob, "transactionId"), "randNumber", str(ob, "randNumber")));
                return obj("object", started);
            case "video/verify":
                if (!str(ob, "transactionId").equals(str(data, "transactionId"))) {
                    return error(r, 400, "Unknown video transaction");
                }
                if (!uploaded(s, ob, data.get("video")) || !uploaded(s, ob, data.get("matchImage"))) {
                    return error(r, 400, "The video and the photo to match must be uploaded first");
                }
                ob.addProperty("videoVerified", "true");
                return obj("object", obj("transactionId", str(data, "transactionId"), "faceMatched", true));
            case "esign/getEsignData":
                return obj("object", obj("result", obj("esignedFile", ob.has("esignedFile") ? ob.get("esignedFile") : null)));
            case "verificationEngine/":
                List<String> pending = new ArrayList<>();
                for (String[] step : STEPS) {
                    if (!ob.has(step[0])) {
                        pending.add(step[1]);
                    }
                }
                if (!pending.isEmpty()) {
                    return error(r, 400, "Pending: " + String.join(", ", pending));
                }
                s.find("investors", "invid", str(ob, "invid")).addProperty("kycstat", "SUBMITTED");
                return obj("object", "SUBMITTED");
            default:
                return error(r, 400, "Unknown service/task " + str(in, "service") + "/" + str(in, "task"));
        }
    }

    /**
     * Reads a document of the investor: the seed's kycDocuments hold, per document type, the fields
     * printed on its front (first image) and back (second image); a side is read only from an image
     * this onboarding uploaded. Nothing read gives {object: null}.
     */
    private static Object recognise(StubServer s, JsonObject ob, String type, JsonObject data) {
        JsonObject docs = s.find("kycDocuments", "invid", str(ob, "invid"));
        JsonObject doc = docs == null || !docs.has(type) ? new JsonObject() : docs.getAsJsonObject(type);
        JsonArray images = data.has("images") ? data.getAsJsonArray("images") : new JsonArray();
        JsonObject result = new JsonObject();
        String[] sides = {"front", "back"};
        for (int i = 0; i < images.size() && i < sides.length; i++) {
            if (doc.has(sides[i]) && uploaded(s, ob, images.get(i))) {
                doc.getAsJsonObject(sides[i]).entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
            }
        }
        if (result.size() == 0) {
            return obj("object", null);
        }
        if ("individualPan".equals(type)) {
            ob.add("identity", result);
        }
        return obj("object", obj("result", result));
    }

    /** The e-sign contract of a verified video: its page on this server. */
    private static Object contract(StubServer s, Request r) {
        JsonObject b = r.json();
        JsonObject ob = onboarding(s, r, b);
        if (ob == null) {
            return error(r, 401, "Invalid authorization");
        }
        if (!ob.has("videoVerified")) {
            return error(r, 400, "The video is not verified yet");
        }
        ob.addProperty("contract", s.token());
        return obj("object", obj("result", obj("url", "http://" + r.header("Host") + "/kyc/esign/" + str(ob, "contract"))));
    }

    /** Saves a form of the onboarding; an address proof needs its name, address and pincode. */
    private static Object updateForm(StubServer s, Request r) {
        JsonObject b = r.json();
        JsonObject ob = onboarding(s, r, b);
        if (ob == null) {
            return error(r, 401, "Invalid authorization");
        }
        JsonObject data = b.has("data") && b.get("data").isJsonObject() ? b.getAsJsonObject("data") : new JsonObject();
        String type = str(b, "type");
        if ("addressProof".equals(type) || "corrAddressProof".equals(type)) {
            for (String field : new String[]{"name", "address", "pincode"}) {
                if (str(data, field).trim().isEmpty()) {
                    return error(r, 400, "The " + field + " of the address proof is required.");
                }
            }
        } else if (!"userForensics".equals(type) || !data.has("userData")) {
            return error(r, 400, "Unknown form " + type);
        }
        ob.add(type, data);
        return obj("object", type + " saved");
    }

    /**
     * The e-sign page of a contract: GET sends an OTP to the investor's mobile and shows what is
     * signed; POST with that OTP signs it.
     */
    private static Object esign(StubServer s, Request r) {
        r.type = "text/html; charset=utf-8";
        JsonObject ob = s.find("onboardings", "contract", r.path.substring("/kyc/esign/".length()));
        if (ob == null) {
            r.status = 404;
            return "<html><body><p>No such contract.</p></body></html>";
        }
        JsonObject inv = s.find("investors", "invid", str(ob, "invid"));
        String mobile = str(inv, "mobile");
        if ("POST".equals(r.method)) {
            if (!s.useOtp(mobile, r.param("otp"))) {
                return "<html><body><p>Invalid OTP.</p></body></html>";
            }
            ob.addProperty("esignedFile", "http://" + r.header("Host") + r.path + ".pdf");
            return "<html><body><p>Your KYC application is e-signed. You may return to the app.</p></body></html>";
        }
        s.newOtp(mobile);
        JsonObject id = ob.has("identity") ? ob.getAsJsonObject("identity") : new JsonObject();
        JsonObject address = ob.has("addressProof") ? ob.getAsJsonObject("addressProof") : new JsonObject();
        return "<html><body><h3>KYC application</h3><p>" + str(id, "name") + ", PAN " + str(id, "number") + "</p><p>"
                + str(address, "address") + "</p><form method=\"post\"><p>Enter the OTP sent to your mobile</p>"
                + "<input name=\"otp\"/><button type=\"submit\">E-SIGN</button></form></body></html>";
    }
}
