// Stand-in for the fintech gateway's KYC API (/kyc/v1/): the investor's KYC status, and the
// onboarding steps as the KYC screens send them.
package stubserver;

import com.google.gson.JsonObject;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

class Kyc {

    static void register(StubServer s) {
        s.route("/kyc/v1/status", r -> {
            JsonObject inv = s.find("investors", "invid", r.param("investorId"));
            if (inv == null) {
                return obj("success", false, "message", "Investor not found");
            }
            String status = str(inv, "kycstat").isEmpty() || "-".equals(str(inv, "kycstat")) ? "UNKNOWN" : str(inv, "kycstat");
            return obj("success", true, "message", "KYC status: " + status, "data", obj("kycStatus", status));
        });
    }
}
