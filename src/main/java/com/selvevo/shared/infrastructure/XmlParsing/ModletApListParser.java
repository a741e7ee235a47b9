/*
 * Reads an access-point list from an XML stream into a list of ModletApListItem objects. parse
 * sets up a pull parser without namespace processing, moves to the root tag and hands it to
 * readApList. readApList requires the root to be ap_list and calls readAp for each ap child.
 * readAp collects the ssid, rssi, nw_type, security and channel children through small readers
 * built on readText and readInt, and skip discards any unrecognised element together with its
 * nested content. The input stream is closed when parsing ends, whether it succeeds or throws.
 */
package com.selvevo.shared.infrastructure.XmlParsing;

import android.util.Xml;

import com.selvevo.shared.model.ModletApXml.ModletApListItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModletApListParser {
    public static final String ns = null;

    // tags
    private final String AP_LIST = "ap_list";
    private final String AP = "ap";

    private final String SSID = "ssid";
    private final String RSSI = "rssi";
    private final String NW_TYPE = "nw_type";
    private final String SECURITY = "security";
    private final String CHANNEL = "channel";

    public List parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            // Skips the prolog and any leading whitespace to reach the root start tag. The require
            // call in readApList then rejects any other root name.
            parser.nextTag();
            return readApList(parser);
        } finally {
            in.close();
        }
    }

    private List readApList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List apList = new ArrayList();

        parser.require(XmlPullParser.START_TAG, ns, AP_LIST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // The ap tag is matched with exact case, unlike the field tags inside it.
            if (parser.getName().equals(AP)) {
                apList.add(readAp(parser));
            } else {
                skip(parser);
            }
        }

        return apList;
    }

    /**
     * An empty element yields an empty string, and in both cases the parser ends on the element's
     * end tag. A child element inside the field leaves the parser on that child, so the caller's
     * end-tag check throws.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    private int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        int result = 0;
        String strResult = "";
        if (parser.next() == XmlPullParser.TEXT) {
            strResult = parser.getText();
            parser.nextTag();
        }

        // Empty or non-numeric text reads as 0, so -67 gives -67 but an empty rssi gives 0.
        try {
            result = Integer.parseInt(strResult);
        } catch (NumberFormatException e) {}

        return result;
    }

    /**
     * Fields whose tags are absent from an entry stay null; an absent rssi reads 0, as empty text does.
     */
    private ModletApListItem readAp(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, AP);
        String _ssid = null;
        Integer _rssi = null;
        String _nw_type = null;
        String _security = null;
        String _channel = null;

        // Stops at the ap end tag. Unknown children are skipped whole, so their nested tags cannot
        // end the loop early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase(SSID)) {
                _ssid = readSsid(parser);
            } else if (name.equalsIgnoreCase(RSSI)) {
                _rssi = readRssi(parser);
            } else if (name.equalsIgnoreCase(NW_TYPE)) {
                _nw_type = readNwType(parser);
            } else if (name.equalsIgnoreCase(SECURITY)) {
                _security = readSecurity(parser);
            } else if (name.equalsIgnoreCase(CHANNEL)) {
                _channel = readChannel(parser);
            } else {
                skip(parser);
            }
        }
        return new ModletApListItem(_ssid, _rssi != null ? _rssi : 0, _nw_type, _security, _channel);
    }

    // readAp matches the field tags in any letter case, so the readers below check the event
    // type alone: a null name is not checked.
    private String readSsid(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, null);
        String ssid = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, null);
        return ssid;
    }

    private int readRssi(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, null);
        int rssi = readInt(parser);
        parser.require(XmlPullParser.END_TAG, ns, null);
        return rssi;
    }

    private String readNwType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, null);
        String nwType = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, null);
        return nwType;
    }

    private String readSecurity(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, null);
        String security = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, null);
        return security;
    }

    private String readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, null);
        String channel = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, null);
        return channel;
    }

    /**
     * Must be called on a start tag, and leaves the parser on its matching end tag by counting
     * depth. For <x><y/></x>, the start of y raises depth to 2, its end lowers it to 1, and the
     * end of x reaches 0.
     */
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
