package in.solrato.ImageSearch;

import java.util.List;

/** Feed Parse Define */
public interface FeedParser {
	/**
	 * Parse
	 * @return Message List
	 */
    List<Message> parse();
}
