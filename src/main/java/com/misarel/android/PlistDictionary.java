package com.misarel.android;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The top-level dict of an XML property list: each key followed by a string, true, false, integer
 * or real value.
 */
public class PlistDictionary {
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Parses an asset of the app. A malformed file throws.
     */
    public static PlistDictionary mapFromAssetsFile(Context context, String fileName)
            throws IOException, XmlPullParserException {
        InputStream in = context.getAssets().open(fileName);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            return parse(parser);
        } finally {
            in.close();
        }
    }

    private static PlistDictionary parse(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        PlistDictionary dict = new PlistDictionary();
        // Skip to the dict, then read key/value pairs until it ends.
        while (parser.next() != XmlPullParser.START_TAG || !"dict".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No dict in property list");
            }
        }
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (!"key".equals(parser.getName())) {
                throw new XmlPullParserException("Expected key, got " + parser.getName(), parser, null);
            }
            String key = parser.nextText();
            parser.nextTag();
            dict.values.put(key, readValue(parser));
        }
        return dict;
    }

    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if ("true".equals(tag) || "false".equals(tag)) {
            parser.nextTag();
            return Boolean.valueOf(tag);
        }
        String text = parser.nextText();
        if ("string".equals(tag)) {
            return text;
        }
        text = text.trim();
        try {
            if ("integer".equals(tag)) {
                return Long.valueOf(text);
            }
            if ("real".equals(tag)) {
                return Double.valueOf(text);
            }
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Bad " + tag + " value '" + text + "'", parser, e);
        }
        throw new XmlPullParserException("Unsupported value type " + tag, parser, null);
    }

    /**
     * False for an absent or non-boolean key.
     */
    public boolean getBool(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    /**
     * Null for an absent key; numbers are given as text.
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
