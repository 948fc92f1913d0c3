// Stand-in for the fintech gateway's NSE API (/nse/v1/callApi): the call's apiName picks the handler
// that an area registered with StubServer.nse; the reply is the compact <DataSet> XML the app parses.
package stubserver;

import static stubserver.StubServer.fail;

class Nse {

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
    }

    /** A reply: service_return_code then the given elements, compact, as the app's parsers read it. */
    static String dataSet(int returnCode, String elements) {
        return "<DataSet><service_return_code>" + returnCode + "</service_return_code>" + elements + "</DataSet>";
    }
}
