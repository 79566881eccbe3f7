/*
 * Walks the feed with an XmlPullParser. It opens a Message at each item start tag and fills its
 * link, image and thumbnail from the text of the matching child elements. The Message joins the
 * list at the item's end tag. A description is set only when parse(Resources) supplies resources
 * for that call, and any parse or network failure is logged and rethrown unchecked.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a Hatena Fotolife RSS feed, of a keyword or of a tag (a path under /t/). Each item
 * becomes one Message.
 */
public class XmlPullFeedParserHatena extends BaseFeedParser {

	// names of the XML tags
	static final String ITEM      = "item";
	static final String LINK      = "link";
	static final String IMAGE     = "imageurl";
	static final String THUMBNAIL = "imageurlmedium";

	/**
	 * Non-null only for the length of a parse(Resources) call.
	 */
	private Resources resources = null;

	public XmlPullFeedParserHatena(String feedUrl) {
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
						} else if (currentMessage != null) {
							if (name.equalsIgnoreCase(LINK)) {
								// nextText leaves the parser on the element's end tag, so the
								// loop's next() carries on after it.
								currentMessage.setLink(parser.nextText());
							} else if (name.equalsIgnoreCase(IMAGE)) {
								currentMessage.setImage(parser.nextText());
							} else if (name.equalsIgnoreCase(THUMBNAIL)) {
								currentMessage.setThumbnail(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(ITEM) && currentMessage != null) {

							if (resources != null) {
								// The wording depends on the feed URL: a path such as /t/cat picks
								// the tag string, and any other path picks the keyword string.
								currentMessage.setDescription(resources.getString(
										getFeedUrl().getPath().startsWith("/t/") ? R.string.from_hatena_tag : R.string.from_hatena_keyword));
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
