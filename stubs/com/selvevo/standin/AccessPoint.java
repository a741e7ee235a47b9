/*
 * STAND-IN, not product code: the modlet Wi-Fi access point part of the stand-in server (see
 * StandInServer), standing in for the HTTP interface of a modlet's own access point that
 * ModletApClient calls under /ap, which can't be had here. It reports its MAC (bytes reversed, in
 * colon form) and the networks it sees, takes a network configuration and a switch to client
 * mode; after both, the modlet counts as discovered by the API.
 */
package com.selvevo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.selvevo.standin.StandInServer.Reply;
import com.selvevo.standin.StandInServer.Request;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import static com.selvevo.standin.State.arr;
import static com.selvevo.standin.State.num;
import static com.selvevo.standin.State.obj;
import static com.selvevo.standin.State.str;
import static com.selvevo.standin.State.upper;

/**
 * Routes each /ap request by exact path, and all handling reads or writes the accessPoint object
 * in the shared State root. A GET of the network path or the ap_list path builds XML text from
 * that state. A POST or PUT of the network path goes to configure, and any other method or path
 * gets a 405 or 404 error body. A switch to client mode is refused with 409 until a wireless block
 * with an SSID has been stored. Once accepted, that switch adds the reversed-MAC modlet to
 * discoveredModlets, where Commissioning.discovered later finds it.
 */
class AccessPoint {
    private static final String OK = "<status>ok</status>";

    static Reply handle(State s, Request r, String path) {
        JsonObject ap = obj(s.root, "accessPoint");
        if (path.equals("/gainspan/system/config/network")) {
            if (r.method.equals("GET")) return Reply.xml(200, networkXml(ap));
            if (r.method.equals("POST") || r.method.equals("PUT")) return configure(s, ap, r.body);
            return Reply.xml(405, "<status>error</status>");
        }
        if (path.equals("/gainspan/system/prov/ap_list") && r.method.equals("GET")) return Reply.xml(200, apListXml(ap));
        return Reply.xml(404, "<status>error</status>");
    }

    /** The modlet's MAC as the app works it out: colons removed, byte order reversed, upper case. */
    static String modletMac(JsonObject ap) {
        String hex = str(ap, "mac_addr").replace(":", "");
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i >= 2; i -= 2) sb.append(hex, i - 2, i);
        return upper(sb.toString());
    }

    private static String networkXml(JsonObject ap) {
        JsonObject client = obj(ap, "client");
        StringBuilder x = new StringBuilder("<network>");
        tag(x, "mode", str(ap, "mode"));
        tag(x, "reg_domain", str(ap, "reg_domain"));
        tag(x, "mac_addr", str(ap, "mac_addr"));
        x.append("<client><wireless>");
        tag(x, "ssid", str(client, "ssid"));
        tag(x, "security", str(client, "security"));
        tag(x, "channel", str(client, "channel"));
        tag(x, "wepauth", str(client, "wepauth"));
        x.append("</wireless><ip>");
        tag(x, "ip_type", str(client, "ip_type") == null ? "dhcp" : str(client, "ip_type"));
        x.append("</ip></client><ap><wireless>");
        // The access point's own SSID, security and channel are fixed values here, whatever is
        // stored. The SSID is "Modlet-" plus the last four characters of the reversed MAC, e.g.
        // aa:bb:cc:dd:ee:01 becomes 01EEDDCCBBAA, giving Modlet-BBAA.
        tag(x, "ssid", "Modlet-" + modletMac(ap).substring(Math.max(0, modletMac(ap).length() - 4)));
        tag(x, "security", "none");
        tag(x, "channel", "1");
        x.append("</wireless></ap></network>");
        return x.toString();
    }

    private static String apListXml(JsonObject ap) {
        StringBuilder x = new StringBuilder("<ap_list>");
        for (JsonElement e : arr(ap, "networks")) {
            JsonObject n = e.getAsJsonObject();
            x.append("<ap>");
            tag(x, "ssid", str(n, "ssid"));
            tag(x, "rssi", String.valueOf(num(n, "rssi", 90)));
            tag(x, "nw_type", str(n, "nw_type"));
            tag(x, "security", str(n, "security"));
            tag(x, "channel", str(n, "channel"));
            x.append("</ap>");
        }
        return x.append("</ap_list>").toString();
    }

    /** A network configuration (client/wireless) or a mode switch; "<status>ok</status>" when taken. */
    private static Reply configure(State s, JsonObject ap, String body) {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            root = d.getDocumentElement();
        } catch (Exception e) {
            return Reply.xml(400, "<status>error</status>");
        }
        if (!root.getTagName().equals("network")) return Reply.xml(400, "<status>error</status>");

        Element wireless = child(child(root, "client"), "wireless");
        String mode = text(root, "mode");
        if (wireless == null && mode == null) return Reply.xml(400, "<status>error</status>");

        if (wireless != null) {
            String ssid = text(wireless, "ssid");
            String password = text(wireless, "password");
            if (ssid == null || ssid.isEmpty()) return Reply.xml(400, "<status>error</status>");
            String security = text(wireless, "security");
            for (JsonElement e : arr(ap, "networks")) {
                JsonObject n = e.getAsJsonObject();
                boolean open = "No Security".equalsIgnoreCase(str(n, "security"));
                if (ssid.equals(str(n, "ssid")) && !open && (password == null || password.isEmpty())) {
                    return Reply.xml(400, "<status>error</status>");
                }
            }
            JsonObject client = new JsonObject();
            client.addProperty("ssid", ssid);
            client.addProperty("password", password == null ? "" : password);
            client.addProperty("channel", text(wireless, "channel"));
            client.addProperty("security", security);
            client.addProperty("wepauth", text(wireless, "wepauth"));
            String ipType = text(child(child(root, "client"), "ip"), "ip_type");
            client.addProperty("ip_type", ipType == null ? "dhcp" : ipType);
            ap.add("client", client);
        }
        if (mode != null) {
            if (!mode.equals("client") && !mode.equals("ap")) return Reply.xml(400, "<status>error</status>");
            if (mode.equals("client") && str(obj(ap, "client"), "ssid") == null) return Reply.xml(409, "<status>error</status>");
            ap.addProperty("mode", mode);
            if (mode.equals("client")) {
                // the modlet joins the network and reports to the server
                String mac = modletMac(ap);
                if (Commissioning.discovered(s, mac) == null) {
                    JsonObject d = new JsonObject();
                    d.addProperty("macAddress", mac);
                    d.addProperty("channels", num(ap, "channels", 1));
                    d.addProperty("ssid", str(obj(ap, "client"), "ssid"));
                    arr(s.root, "discoveredModlets").add(d);
                }
            }
        }
        return Reply.xml(200, OK);
    }

    private static Element child(Element parent, String name) {
        if (parent == null) return null;
        NodeList l = parent.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            if (l.item(i) instanceof Element && ((Element) l.item(i)).getTagName().equals(name)) return (Element) l.item(i);
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static void tag(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>');
        if (value != null) {
            x.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        x.append("</").append(name).append('>');
    }
}
