/*
 * Sends a tag search query for a keyword and returns the name of each tag in the response's data
 * array, in array order. The keyword is URL-encoded as UTF-8 and appended as the q parameter. The
 * HTTP client's connections are shut down in the finally block on every path, including the early
 * null returns. A non-200 HTTP status or meta.code yields null. Network and JSON errors are
 * printed, and the method returns the partial list or null.
 */
package in.solrato.ImageSearch;

import android.util.Xml;

import java.io.IOException;
import java.net.URLEncoder;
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

public class JsonParserInstagramSuggest {

	/**
	 * Charset name passed to URLEncoder; being static, it is shared by every instance.
	 */
	static String encoding = "UTF-8";

	public List<String> parse (String keyword) {
		List<String> messages	= null;
		String url = "https://api.instagram.com/v1/tags/search";
		url += "?client_id=YOUR_INSTAGRAM_CLIENT_ID";
		// "&q=" is appended before encoding. If encoding throws, for example on a null keyword,
		// the exception is swallowed and the request goes out with an empty q value.
		try {
			url += "&q=";
			url += URLEncoder.encode(keyword, encoding);
		} catch (Exception e) {
		}

		Xml.newPullParser();
		HttpClient client		= new DefaultHttpClient();
		HttpUriRequest httpUriReq = new HttpGet(url);
		try {
			HttpResponse res = client.execute(httpUriReq);
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			String entity = EntityUtils.toString(res.getEntity());
			JSONObject jsonObj = new JSONObject(entity);
			JSONObject jsonObjHead = jsonObj.getJSONObject("meta");
			String responseStatus = jsonObjHead.getString("code");
			if (!responseStatus.equals("200")) {
				return null;
			}
			JSONArray jsonObjResultArray = jsonObj.getJSONArray("data");
			messages = new ArrayList<String>();
			for (int i=0; i < jsonObjResultArray.length(); i++) {
				JSONObject	jsonObjResult = jsonObjResultArray.getJSONObject(i);
				if (messages == null) {
					messages = new ArrayList<String>();
				}
				messages.add(jsonObjResult.getString("name"));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// This runs even after the early return null statements, because finally executes
			// before the method returns.
			client.getConnectionManager().shutdown();
		}
		return messages;
	}
}
