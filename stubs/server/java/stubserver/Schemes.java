// Stand-in for the vendor site's scheme masters and scheme search, and the company site's cart services: the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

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
