// Stand-in for the vendor's site (www.vendor-site.example): wrapper/getArnInfo.php, the advisor's
// details for an ARN or a mobile, with COMPANY_WEBSITE pointing back at this server.
package stubserver;

import com.google.gson.JsonObject;

import stubserver.StubServer.Request;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;

class Vendor {

    static void register(StubServer s) {
        s.route("/wrapper/getArnInfo.php", r -> arnInfo(s, r));
    }

    private static Object arnInfo(StubServer s, Request r) {
        JsonObject adv = r.param("arn") != null ? s.find("advisors", "ARN", r.param("arn")) : s.find("advisors", "Mobile", r.param("mob"));
        if (adv == null) {
            return fail("ARN not found");
        }
        JsonObject result = new JsonObject();
        for (String key : new String[]{"ARN", "Name", "Address", "City", "State", "PINcode", "Email", "Website", "Mobile"}) {
            result.add(key, adv.get(key));
        }
        result.addProperty("COMPANY_WEBSITE", "http://" + r.header("Host"));
        return obj("code", 1, "result", result);
    }
}
