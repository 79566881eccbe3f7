/*
 * Holds one parsed feed URL for the feed parsers and opens a new connection to it on each
 * getInputStream call, turning a malformed URL or a read failure into an unchecked exception.
 */
package in.solrato.ImageSearch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the feed parsers: keeps the feed URL and opens it.
 */
public abstract class BaseFeedParser implements FeedParser {

	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public URL getFeedUrl() {
		return feedUrl;
	}

	protected InputStream getInputStream() {
		try {
			return feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
