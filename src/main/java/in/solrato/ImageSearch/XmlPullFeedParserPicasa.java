/*
 * Pulls each item of the feed into a Message with an XmlPullParser. The link comes from the child
 * text, and the image and thumbnail come from the url attributes of the content and thumbnail
 * elements. A Message is added to the list only at its item's end tag. It gets a description only
 * when parse(Resources) lends resources for that call. Failures are logged and rethrown unchecked.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a Picasa RSS feed. Each item becomes one Message; the image and the first thumbnail come from its media group.
 */
public class XmlPullFeedParserPicasa extends BaseFeedParser {

	// names of the XML tags
	static final String ITEM      = "item";
	static final String LINK      = "link";
	static final String IMAGE     = "content";
	static final String THUMBNAIL = "thumbnail";

	/**
	 * Non-null only while parse(Resources) is running.
	 */
	private Resources resources = null;

	public XmlPullFeedParserPicasa(String feedUrl) {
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
						// Created at START_DOCUMENT, so a feed with no items returns an empty
						// list, not null.
						messages = new ArrayList<Message>();
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						// The channel has its own link, which is passed over because no Message
						// exists yet.
						if (name.equalsIgnoreCase(ITEM)) {
							currentMessage = new Message();
						} else if (currentMessage != null) {
							if (name.equalsIgnoreCase(LINK)) {
								currentMessage.setLink(parser.nextText());
							} else if (name.equalsIgnoreCase(IMAGE)) {
								// The URL comes from the element's url attribute rather than its
								// text, and a later content element in the same item replaces an
								// earlier one.
								currentMessage.setImage(parser.getAttributeValue(null, "url"));
							} else if (name.equalsIgnoreCase(THUMBNAIL) && currentMessage.getThumbnail() == null) {
								currentMessage.setThumbnail(parser.getAttributeValue(null, "url"));
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(ITEM) && currentMessage != null) {

							if (resources != null) {
								currentMessage.setDescription(resources.getString(R.string.from_picasa));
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
