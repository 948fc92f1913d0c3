/*
 * Gives the SOAP screens one helper that pulls a single element's text out of a reply string with
 * Android's pull parser. Subclasses call it once for each tag they need.
 */
package com.fenvora.finnsys.activity;

import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * The base of the BSE StarMF screens, which talk SOAP.
 */
public abstract class AbstractBSEActivity extends AppCompatActivity {

    /**
     * The text of the first element named tag (whatever its namespace prefix) in a SOAP reply, or
     * "" when the reply holds none or there is no reply (the body of an HTTP error is null).
     */
    protected String parseResponse(String xml, String tag) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName returns the local name without its prefix, and
            // that is what lets the match ignore prefixes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml == null ? "" : xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                    // nextText returns the element's text content. Only the first matching element
                    // counts, and later ones with the same name are never reached.
                    return parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Parse and read errors are logged and fall through to the empty result, so callers
            // get the same "" as for a missing tag.
            e.printStackTrace();
        }
        return "";
    }
}
