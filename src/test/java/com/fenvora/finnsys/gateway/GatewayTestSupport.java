/*
 * Shared setup for the gateway tests. It signs the investor in, asks the server for the advisor's
 * transaction-gateway record and copies its NSE_ and MFU_ keys into the session. It also builds
 * cart lines that are stored in the server's cart at once, and offers small helpers to pack lines
 * and extras into intents and to pull links out of returned pages.
 */
package com.fenvora.finnsys.gateway;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.common.SessionUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Asha signed in, her advisor's gateway keys saved as the investor picker saves them, and cart lines. */
abstract class GatewayTestSupport extends AppTestSupport {

    /** Signs Asha in and saves the gateway's keys (NSE_*, MFU_EUIN) the way SelectInvestorActivity does. */
    JsonObject signInWithGateway() throws IOException {
        signIn("1001");
        // Reads back the credentials signIn saved, to send them with the gateway request.
        String log = SessionUtil.getValueForKey(RuntimeEnvironment.getApplication(), "username");
        String pwd = SessionUtil.getValueForKey(RuntimeEnvironment.getApplication(), "password");
        JsonObject gw = post("/finnsys/app/master.service.asp", "svc=gettxngw&log=" + log + "&pwd=" + pwd)
                .getAsJsonArray("results").get(0).getAsJsonObject();
        // Every other key of the record, such as the CAN list, stays out of the session; values
        // are stored through getAsString.
        for (Map.Entry<String, ?> e : gw.entrySet()) {
            if (e.getKey().startsWith("NSE_") || e.getKey().startsWith("MFU_")) {
                SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), e.getKey(), gw.get(e.getKey()).getAsString());
            }
        }
        return gw;
    }

    /** A cart line of Asha's (type N, S, R or W), in the server's cart, as getcart returns it. */
    JsonObject line(String id, String type, String prod, String amount) {
        // folio is filled only for types R and W; the other fields are fixed defaults that tests
        // overwrite on the returned object before they call products.
        JsonObject line = StubServer.obj("invid", "1001", "id", id, "sub_txn_type", type, "prod_code", prod, "prod_name", "Fund " + prod,
                "tgt_prod_code", "", "tgt_prod_name", "", "amc_code", "L", "folio", "R".equals(type) || "W".equals(type) ? "7788991/2" : "",
                "txn_amount", amount, "txn_units", "", "all_units", "N", "reinv_flag", "Z", "tgt_reinv_flag", "", "pur_type", "",
                "sip_st_date", "", "sip_en_date", "", "sip_freq", "", "sip_day", "");
        server.list("cart").add(line);
        return line;
    }

    /** The lines as the selectedProducts extra. */
    static String products(JsonObject... lines) {
        JsonArray array = new JsonArray();
        for (JsonObject line : lines) {
            array.add(line);
        }
        return array.toString();
    }

    boolean inCart(String id) {
        // find gives null when no cart entry has this id.
        return server.find("cart", "id", id) != null;
    }

    static Intent extras(Intent intent, String... kv) {
        // kv holds key, value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) {
            intent.putExtra(kv[i], kv[i + 1]);
        }
        return intent;
    }

    /** The first link of a page whose address holds the word. */
    static String link(String page, String word) {
        // word is placed into the pattern as regex, so the dot in ".do" matches any character. The
        // capture runs from href=' or url= up to the next single quote: href='/x/Handler.do?a=1'
        // gives /x/Handler.do?a=1.
        Matcher m = Pattern.compile("(?:href='|url=)([^']*" + word + "[^']*)").matcher(page);
        // On no match, the failure message is the whole page.
        assertTrue(page, m.find());
        return m.group(1);
    }
}
