package com.selvevo.shared.infrastructure.XmlParsing;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the <mac_addr> text from the <network> document the Modlet AP serves at
 * /gainspan/system/config/network. Every other child of <network> is skipped with its subtree.
 */
public class ModletApMacParser {
    public static final String ns = null;

    // tags
    private final String NETWORK = "network";
    private final String MAC_ADDR = "mac_addr";

    public String parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readNetwork(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Returns the MAC as sent (colon separated), or "" when the document has no mac_addr.
     */
    private String readNetwork(XmlPullParser parser) throws XmlPullParserException, IOException {
        String mac = "";

        parser.require(XmlPullParser.START_TAG, ns, NETWORK);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals(MAC_ADDR)) {
                mac = readMacAddr(parser);
            } else {
                skip(parser);
            }
        }

        return mac;
    }

    private String readMacAddr(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, MAC_ADDR);
        String mac = "";
        if (parser.next() == XmlPullParser.TEXT) {
            mac = parser.getText().trim();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, MAC_ADDR);
        return mac;
    }

    /**
     * The AP reports its MAC with the bytes in reverse order. Reverses the order of the two-digit
     * byte pairs of a bare hex MAC, keeping the digits and their case: "aabbccddeeff" becomes
     * "ffeeddccbbaa".
     */
    public String changeEndian(String hexMac) {
        StringBuilder result = new StringBuilder(hexMac.length());
        for (int i = hexMac.length(); i >= 2; i -= 2) {
            result.append(hexMac, i - 2, i);
        }
        return result.toString();
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
