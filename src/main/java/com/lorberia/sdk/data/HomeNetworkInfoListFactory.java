/*
 * Turns an XML scan result into a list of HomeNetworkInfo by SAX parsing. The static
 * createHomeNetworkResults builds a handler, gives it the current SSID and parses. startDocument
 * creates the list, each ssid element adds one entry, and endDocument sorts it. Any parse failure
 * yields null instead of a list.
 */
package com.lorberia.sdk.data;

import android.util.Log;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HomeNetworkInfoListFactory extends DefaultHandler {
    public static List<HomeNetworkInfo> createHomeNetworkResults(String xmlInput, String currentSSID) {
        List<HomeNetworkInfo> result = null;

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser saxParser = factory.newSAXParser();
            InputSource input = new InputSource(new StringReader(xmlInput));

            HomeNetworkInfoListFactory handler = new HomeNetworkInfoListFactory();
            // Used only for ssid elements that lack a connected attribute.
            handler._currentSSID = currentSSID;

            saxParser.parse(input, handler);
            result = handler.getEntries();
        } catch (Exception exception) {
            Log.d("WearableSDK", "HomeNetworkInfoListFactory::createHomeNetworkResults() - Error network result entry xml " + exception);
        }

        return result;
    }

    private List<HomeNetworkInfo> _results;
    private String _currentSSID;

    public HomeNetworkInfoListFactory() {
    }

    public List<HomeNetworkInfo> getEntries() {
        return _results;
    }

    // DefaultHandler

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // A fresh list per document, so a handler reused for another parse does not mix results.
        _results = new ArrayList<HomeNetworkInfo>();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        // Now that we've added all the entries, it is time to sort based on SNR
        Collections.sort(_results, new Comparator<HomeNetworkInfo>() {
            @Override
            public int compare(HomeNetworkInfo s1, HomeNetworkInfo s2) {
                return s2.compareTo(s1);
            }
        });
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // The factory is namespace-aware, so localName holds the element name without any prefix.
        String elementName = localName;

        // let's first check to see if we have an entry
        boolean isEntry = elementName.equalsIgnoreCase("ssid");

        // if this is an ssid entry then handle it as such
        try {
            if (isEntry) {
                // A missing name attribute throws here; the catch below skips only this element
                // and parsing goes on.
                byte[] nameRaw = attributes.getValue("name").getBytes("ISO-8859-15");
                // URL decoding turns percent escapes into ISO-8859-15 characters and '+' into a
                // space.
                String decodedName = URLDecoder.decode(attributes.getValue("name"), "ISO-8859-15");

                String strSecurity = attributes.getValue("security");

                // An unrecognized security string stays WFS_Invalid, while a missing one means
                // WFS_None.
                WiFiSecurityModel security = WiFiSecurityModel.WFS_Invalid;
                if (strSecurity != null) {
                    if (strSecurity.equalsIgnoreCase("wpa") || strSecurity.equalsIgnoreCase("wpa2")) {
                        security = WiFiSecurityModel.WFS_WPA2;
                    } else if (strSecurity.equalsIgnoreCase("wep")) {
                        security = WiFiSecurityModel.WFS_WEP;
                    } else if (strSecurity.equalsIgnoreCase("none")) {
                        security = WiFiSecurityModel.WFS_None;
                    }
                } else {
                    security = WiFiSecurityModel.WFS_None;
                }

                int rssi = 0;

                String strRssi = attributes.getValue("rssi");
                if (strRssi != null) {
                    // A non-numeric rssi throws and the entry is skipped; a missing one leaves 0.
                    rssi = Integer.parseInt(strRssi);
                }

                boolean isConnected = false;

                String strConnected = attributes.getValue("connected");
                // Without the attribute, the network counts as connected when its name matches the
                // current SSID, ignoring case.
                if (strConnected == null) {
                    if (_currentSSID != null) {
                        isConnected = _currentSSID.equalsIgnoreCase(decodedName);
                    }
                } else {
                    isConnected = strConnected.equalsIgnoreCase("connected");
                }

                // Entries whose name is empty or starts with a NUL character are dropped.
                if (decodedName != null && decodedName.length() > 0 && decodedName.charAt(0) != '\0') {
                    HomeNetworkInfo newFile = new HomeNetworkInfo(decodedName, nameRaw, rssi, isConnected, security);
                    _results.add(newFile);
                }
            }
        } catch (Exception exception) {
            Log.d("WearableSDK", "HomeNetworkInfoListFactory::startElement()" +
                    " - Error creating Home Network Result " + exception);
        }
    }
}
