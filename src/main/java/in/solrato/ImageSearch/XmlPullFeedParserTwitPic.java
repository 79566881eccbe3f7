/*
 * Walks the answer with an XmlPullParser and opens a Message at each image start tag. The text of
 * the short_id child alone decides the Message's full image, thumbnail and page URLs. The Message
 * is added at the image's end tag, with a description only when parse(Resources) supplies
 * resources for that call. Errors are logged and rethrown unchecked.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a TwitPic tag answer. Each image element becomes one Message, its URLs built from the short id.
 */
public class XmlPullFeedParserTwitPic extends BaseFeedParser {

	// names of the XML tags
	static final String ITEM      = "image";
	static final String SHORT_ID  = "short_id";

	/**
	 * Non-null only while parse(Resources) is running.
	 */
	private Resources resources = null;

	public XmlPullFeedParserTwitPic(String feedUrl) {
		super(feedUrl);
	}

	public List<Message> parse(Resources resources) {
		this.resources = resources;
		List<Message> result = parse();
		this.resources = null;
		return result;
	}

	@Override
	public List<Message> parse() {
		List<Message> messages = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(this.getInputStream(), null);
			int eventType = parser.getEventType();
			Message currentMessage = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						messages = new ArrayList<Message>();
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(ITEM)) {
							currentMessage = new Message();
						} else if (currentMessage != null && name.equalsIgnoreCase(SHORT_ID)) {
							String id = parser.nextText();
							currentMessage.setImage("http://twitpic.com/show/full/" + id);
							currentMessage.setThumbnail("http://twitpic.com/show/thumb/" + id);
							currentMessage.setLink("http://twitpic.com/" + id);
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(ITEM) && currentMessage != null) {

							if (resources != null) {
								currentMessage.setDescription(resources.getString(R.string.from_twitpic));
							}
							messages.add(currentMessage);
							currentMessage = null;
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e("ImageSearch::PullFeedParser", e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return messages;
	}
}
