/*
 * Fetches the feed URL with Apache HttpClient under a fixed desktop user agent and scrapes image
 * results from the returned HTML by plain string search. Each "/imgres?" anchor yields one Message
 * whose image, link and thumbnail come from the URL-decoded imgurl, imgrefurl and src values that
 * follow it. A non-200 status returns null. An exception returns the messages gathered so far.
 */
package in.solrato.ImageSearch;

import android.util.Xml;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class HtmlParserGoogle extends BaseFeedParser {

	public HtmlParserGoogle(String feedUrl) {
		super(feedUrl);
	}

	static String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_4) AppleWebKit/534.57.2 (KHTML, like Gecko) Version/5.1.7 Safari/534.57.2";

	@Override
	public List<Message> parse() {
		Xml.newPullParser();
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		HttpUriRequest httpUriReq = new HttpGet(getFeedUrl().toString());
		List<Message> messages = null;
		try {
			HttpResponse res = client.execute(httpUriReq);
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			String tmp = EntityUtils.toString(res.getEntity());
			Message currentMessage = null;
			messages = new ArrayList<Message>();
			while (true) {
				// Each pass drops everything up to and including the anchor marker, so the next
				// indexOf finds the following anchor. The loop ends when none remain.
				int pos = tmp.indexOf("<a href=\"/imgres?");
				if (pos < 0)
					break;
				String tmp1;
				String tmp2;
				tmp1 = tmp.substring(pos + "<a href=\"/imgres?".length());
				tmp = tmp1;
				currentMessage = new Message();
				pos = tmp1.indexOf("imgurl=");
				if (pos >= 0) {
					tmp2 = tmp1.substring(pos + "imgurl=".length());
					// If no "&amp;" follows, substring(0, -1) throws and parsing ends with the
					// messages already added.
					pos = tmp2.indexOf("&amp;");
					tmp2 = tmp2.substring(0, pos);
					tmp2 = URLDecoder.decode(tmp2, "utf-8");
					currentMessage.setImage(tmp2);
				}
				pos = tmp1.indexOf("imgrefurl=");
				if (pos >= 0) {
					tmp2 = tmp1.substring(pos + "imgrefurl=".length());
					pos = tmp2.indexOf("&amp;");
					tmp2 = tmp2.substring(0, pos);
					tmp2 = URLDecoder.decode(tmp2, "utf-8");
					currentMessage.setLink(tmp2);
				}
				pos = tmp1.indexOf("src=\"");
				if (pos >= 0) {
					tmp2 = tmp1.substring(pos + "src=\"".length());
					pos = tmp2.indexOf("\"");
					tmp2 = tmp2.substring(0, pos);
					if (tmp2.substring(0, 1).equals("/"))
						tmp2 = "http://www.google.com" + tmp2;
					tmp2 = URLDecoder.decode(tmp2, "utf-8");
					currentMessage.setThumbnail(tmp2);
				}
				messages.add(currentMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return null, and releases the client's
			// connections.
			client.getConnectionManager().shutdown();
		}
		return messages;
	}
}
