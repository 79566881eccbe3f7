/*
 * Pulls the hash and ext child texts of each item through an XmlPullParser and, at the item's end
 * tag, builds the Message's image, thumbnail and gallery link from them. The two values live in
 * locals shared by the whole loop rather than in the per-item Message. Descriptions appear only
 * through parse(Resources), and failures are logged and rethrown unchecked.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an Imgur gallery page. Each item becomes one Message, its URLs built from the hash and the extension.
 */
public class XmlPullFeedParserImgur extends BaseFeedParser {

	// names of the XML tags
	static final String ITEM      = "item";
	static final String HASH      = "hash";
	static final String EXT       = "ext";

	/**
	 * Non-null only while parse(Resources) is running.
	 */
	private Resources resources = null;

	public XmlPullFeedParserImgur(String feedUrl) {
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
			// Read at each item's end tag, after that item's own hash and ext tags have set them.
			String hash = null;
			String ext = null;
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
							if (name.equalsIgnoreCase(HASH)) {
								hash = parser.nextText();
							} else if (name.equalsIgnoreCase(EXT)) {
								ext = parser.nextText();
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(ITEM) && currentMessage != null) {
							currentMessage.setImage("http://i.imgur.com/" + hash + ext);
							currentMessage.setThumbnail("http://i.imgur.com/" + hash + "b" + ext);
							currentMessage.setLink("http://imgur.com/gallery/" + hash);
							if (resources != null) {
								currentMessage.setDescription(resources.getString(R.string.from_imgur));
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
