/*
 * Turns the update server's answer text into a UUpdateBean, from either JSON or XML. Both parsers
 * return null instead of throwing when the text cannot be parsed or a field is missing.
 */
package com.bramevia.uuttools;

import android.content.Context;
import android.util.Xml;

import com.bramevia.uuttools.bean.UUpdateBean;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the update server's answer: version, url and describe, as JSON keys or XML elements.
 */
public class UOnlineUpdateUtil {
	/**
	 * The context is not kept.
	 */
	public UOnlineUpdateUtil(Context context) {
	}

	/**
	 * @return null when text is not an answer
	 */
	public UUpdateBean parseJson(String text) {
		try {
			JSONObject json = new JSONObject(text);
			// getString throws JSONException when a key is missing, so an answer lacking any of
			// the three fields gives null.
			return new UUpdateBean(json.getString("version"),
					json.getString("url"), json.getString("describe"));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * @return null when text is not an answer
	 */
	public UUpdateBean parseXML(String text) {
		String version = null;
		String url = null;
		String describe = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(text));
			// Only start tags with the three names are read, at any depth. A later element with
			// the same name overwrites the earlier value.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("version".equals(parser.getName())) {
					version = parser.nextText();
				} else if ("url".equals(parser.getName())) {
					url = parser.nextText();
				} else if ("describe".equals(parser.getName())) {
					describe = parser.nextText();
				}
			}
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		// An XML answer needs all three elements.
		if (version == null || url == null || describe == null) {
			return null;
		}
		return new UUpdateBean(version, url, describe);
	}
}
