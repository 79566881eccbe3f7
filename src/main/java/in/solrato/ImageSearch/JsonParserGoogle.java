/*
 * Downloads a JSON search response from the feed URL held by BaseFeedParser and turns each element
 * of responseData.results into a Message carrying an image URL, a thumbnail URL and a link.
 * parse(Resources) stores its argument in a field only while it runs the no-argument parse(), so
 * the localized description is set only on lists produced through that overload. A non-200 HTTP
 * status or a responseStatus other than "200" returns null. Network and JSON errors are printed,
 * and the method returns either the list built so far or null if the failure came before the
 * results array was reached.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Log;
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

public class JsonParserGoogle extends BaseFeedParser {

	private Resources resources = null;

	public JsonParserGoogle (String feedUrl) {
		super(feedUrl);
	}

	/**
	 * The field is reset to null after the call so that a later plain parse() builds messages
	 * without a description.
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
			String responseStatus = jsonObj.getString("responseStatus");
			Log.v("ImageSearch", "responseStatus :" + responseStatus);
			// The status is compared as text; org.json getString coerces a numeric 200 to "200",
			// so both forms pass.
			if (!responseStatus.equals("200")) {
				return null;
			}
			JSONObject jsonObjData = jsonObj.getJSONObject("responseData");
			JSONArray jsonObjResultArray = jsonObjData.getJSONArray("results");
			messages = new ArrayList<Message>();
			Message currentMessage;
			// A missing key in any entry throws JSONException, which ends the loop; entries added
			// before it remain in the returned list.
			for (int i=0; i < jsonObjResultArray.length(); i++) {
				JSONObject	jsonObjResult = jsonObjResultArray.getJSONObject(i);
				currentMessage = new Message();
				currentMessage.setImage(jsonObjResult.getString("unescapedUrl"));
				currentMessage.setThumbnail(jsonObjResult.getString("tbUrl"));
				currentMessage.setLink(jsonObjResult.getString("originalContextUrl"));
				if (resources != null ) {
					currentMessage.setDescription(resources.getString(R.string.from_google));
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
