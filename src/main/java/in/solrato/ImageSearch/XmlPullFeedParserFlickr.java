/*
 * Streams the answer through an XmlPullParser and turns each photo element into a Message. The
 * image, thumbnail and page URLs come from the element's attributes alone, with no child text
 * read. parse(Resources) lends the resources to parse() for one call so each result gets a source
 * description; parse() alone leaves descriptions unset. Any failure is logged and rethrown
 * unchecked.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a Flickr photo search answer. Each photo element becomes one Message, its URLs built from the photo's attributes.
 */
public class XmlPullFeedParserFlickr extends BaseFeedParser {

	// names of the XML tags
	static final String ITEM      = "photo";

	/**
	 * Set only while parse(Resources) runs and null otherwise, in which case no description is
	 * given.
	 */
	private Resources resources = null;

	public XmlPullFeedParserFlickr(String feedUrl) {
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
							String id = parser.getAttributeValue(null, "id");
							String base = "http://farm" + parser.getAttributeValue(null, "farm")
									+ ".staticflickr.com/" + parser.getAttributeValue(null, "server")
									+ "/" + id + "_" + parser.getAttributeValue(null, "secret");
							currentMessage = new Message();
							currentMessage.setImage(base + ".jpg");
							currentMessage.setThumbnail(base + "_t.jpg");
							currentMessage.setLink("http://www.flickr.com/photos/"
									+ parser.getAttributeValue(null, "owner") + "/" + id);
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						// A self-closing photo element still reports its own END_TAG, so the
						// Message built at its start tag is added here.
						if (name.equalsIgnoreCase(ITEM) && currentMessage != null) {

							if (resources != null) {
								currentMessage.setDescription(resources.getString(R.string.from_flickr));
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
