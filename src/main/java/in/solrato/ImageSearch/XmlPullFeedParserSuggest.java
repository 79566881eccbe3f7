/*
 * Builds a Google suggest request from the keyword and the default locale's language, then reads
 * the XML answer with an XmlPullParser. It collects the data attribute of every suggestion
 * element, in document order. Unlike the feed parsers, it returns null on failure instead of
 * throwing, and it always closes the stream.
 */
package in.solrato.ImageSearch;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Looks up search suggestions for a keyword. Each suggestion element gives one entry, in order.
 */
public class XmlPullFeedParserSuggest {

	static String encoding = "UTF-8";

	// names of the XML tags
	static final String ITEM = "suggestion";
	static final String DATA = "data";

	/**
	 * Returns null when the request or the answer fails.
	 */
	public List<String> parse(String keyword) {
		List<String> messages = null;
		InputStream is = null;
		try {
			String url = "http://www.google.com/complete/search?output=toolbar";
			url += "&hl=" + Locale.getDefault().getLanguage();
			// The keyword is URL-encoded as UTF-8, so a keyword such as a b is sent as q=a+b.
			url += "&q=" + URLEncoder.encode(keyword, encoding);
			is = new URL(url).openConnection().getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, null);
			messages = new ArrayList<String>();
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(ITEM)) {
					// A suggestion element with no data attribute adds null to the list.
					messages.add(parser.getAttributeValue(null, DATA));
				}
			}
		} catch (Exception e) {
			Log.e("ImageSearch::Suggest", String.valueOf(e.getMessage()), e);
			// A partial list is dropped, so the caller can tell a failed lookup from an empty one.
			messages = null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
		return messages;
	}
}
