/*
 * Pull-parses an XML image-search response from the base class's input stream into one Message per
 * ImageResult element. Each Message takes DisplayUrl as its link, MediaUrl as its image and, as
 * its thumbnail, the text of the first child element of Thumbnail. Parsing stops at the closing
 * Results tag or at the end of the document. Any exception is logged and rethrown as a
 * RuntimeException, so callers never get a null list because of a failure. The stream is closed in
 * finally on every path.
 */
package in.solrato.ImageSearch;

import android.util.Log;
import android.util.Xml;
import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlPullFeedParserBing extends BaseFeedParser {

	// names of the XML tags
	static final String START     = "Results";
	static final String ITEM      = "ImageResult";
	static final String LINK      = "DisplayUrl";
	static final String THUMBNAIL = "Thumbnail";
	static final String IMAGE     = "MediaUrl";

	public XmlPullFeedParserBing(String feedUrl) {
		super(feedUrl);
	}

	@Override
	public List<Message> parse() {
		List<Message> messages = null;
		XmlPullParser parser = Xml.newPullParser();
		InputStream is = null;
		try {
			is = this.getInputStream();
			// auto-detect the encoding from the stream
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			Message currentMessage = null;
			boolean done = false;
			// done stops the loop at the closing Results tag, so nothing after it is read.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						messages = new ArrayList<Message>();
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						// Field tags seen before the first ImageResult are ignored, because
						// currentMessage is still null at that point.
						if (name.equalsIgnoreCase(ITEM)) {
							currentMessage = new Message();
						} else if (currentMessage != null) {
							if (name.equalsIgnoreCase(LINK)) {
								currentMessage.setLink(parser.nextText());
							} else if (name.equalsIgnoreCase(IMAGE)) {
								currentMessage.setImage(parser.nextText());
							} else if (name.equalsIgnoreCase(THUMBNAIL)) {
								// next() moves from the Thumbnail start tag to its first child
								// start tag, and nextText then reads that child's text as the
								// thumbnail URL.
								parser.next();	// NO-USE
								currentMessage.setThumbnail(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						// A finished item is added at its closing tag. The next ImageResult start
						// tag replaces currentMessage with a new object.
						if (name.equalsIgnoreCase(ITEM) && currentMessage != null) {
							messages.add(currentMessage);
						} else if (name.equalsIgnoreCase(START)) {
							done = true;
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e("ImageSearch::PullFeedParser", e.getMessage(), e);
			// Wrapping the exception keeps the original cause for the caller.
			throw new RuntimeException(e);
		} finally {
			try {
				// Close errors are swallowed so they do not replace the parse result or the
				// exception being thrown.
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}
		return messages;
	}
}
