/*
 * Downloads a paged JSON feed, checks meta.code, records the next-page cursor with
 * FeedParserFactory and then maps each element of data to a Message. Each Message gets its link
 * and the URLs of the standard_resolution and thumbnail images. As in the Google parser,
 * parse(Resources) keeps the Resources in a field only for one call, so the description is set
 * only on lists built through that overload. A non-200 HTTP status or meta.code returns null.
 * Network and JSON errors are printed, and the method returns the partial list, or null if nothing
 * had been built yet.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserInstagram extends BaseFeedParser {

	private Resources resources = null;

	public JsonParserInstagram (String feedUrl) {
		super(feedUrl);
	}

	/**
	 * Set before the call and cleared after it, so lists from a plain parse() carry no
	 * description.
	 */
	public List<Message> parse (Resources resources) {
		this.resources = resources;
		List<Message> result = parse();
		this.resources = null;
		return result;
	}

	@Override
	public List<Message> parse () {
		List<Message> messages	= null;
		Xml.newPullParser();
		HttpClient client		= new DefaultHttpClient();
		HttpUriRequest httpUriReq = new HttpGet(this.getFeedUrl().toString());
		try {
			HttpResponse res = client.execute(httpUriReq);
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			String entity = EntityUtils.toString(res.getEntity());
			JSONObject jsonObj = new JSONObject(entity);
			JSONObject jsonObjHead = jsonObj.getJSONObject("meta");
			// meta.code is read with getString, which turns a numeric 200 into "200" for the text
			// comparison below.
			String responseStatus = jsonObjHead.getString("code");
			if (!responseStatus.equals("200")) {
				return null;
			}
			// The next-page cursor is handed to FeedParserFactory before the data is read, so it
			// is kept even if an item fails later. A missing pagination block throws
			// JSONException, and the whole call returns null. The last page has no cursor.
			JSONObject jsonObjPag = jsonObj.getJSONObject("pagination");
			// optString returns a default instead of throwing when the key is absent, so a page
			// without a cursor is still parsed.
			String nextMaxId = jsonObjPag.optString("next_max_tag_id");
			if (!nextMaxId.equals("")) {
				FeedParserFactory.addMaxId(nextMaxId);
			}
			JSONArray jsonObjResultArray = jsonObj.getJSONArray("data");
			messages = new ArrayList<Message>();
			Message currentMessage;
			for (int i=0; i < jsonObjResultArray.length(); i++) {
				JSONObject	jsonObjResult = jsonObjResultArray.getJSONObject(i);
				JSONObject	jsonObjTmp1;
				JSONObject	jsonObjTmp2;
				currentMessage = new Message();
				currentMessage.setLink(jsonObjResult.getString("link"));
				// Both image sizes come from the same images object. A missing images, size or url
				// key throws JSONException at this item and keeps only the messages added before
				// it.
				jsonObjTmp1 = jsonObjResult.getJSONObject("images");
				jsonObjTmp2 = jsonObjTmp1.getJSONObject("standard_resolution");
				currentMessage.setImage(jsonObjTmp2.getString("url"));
				jsonObjTmp2 = jsonObjTmp1.getJSONObject("thumbnail");
				currentMessage.setThumbnail(jsonObjTmp2.getString("url"));
				if (resources != null ) {
					currentMessage.setDescription(resources.getString(R.string.from_instagram));
				}
				messages.add(currentMessage);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}
}
