/*
 * Feeds each result parser a known response and checks the Message objects it builds. It also
 * checks FromType's code lookup and PatchInputStream's skip. serve starts a JDK HttpServer for
 * each inline JSON or XML body. The HTML case instead goes through the WebServices stubs, and its
 * first result's title is checked against stubs/photos.tsv.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import webservices.WebServices;

@RunWith(AppTestRunner.class)
public class ParsersTest {

	/** Serves one document on a free local port and returns its URL. */
	static String serve(final String body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back after start to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path under "/" gets the same body with status 200 and an exact Content-Length, so
		// "/feed" in the returned URL is just one such path.
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
	}

	@Test
	public void googleHtmlResultsBecomeMessages() throws Exception {
		WebServices.start();
		List<Message> messages = new HtmlParserGoogle("http://www.google.com/search?tbm=isch&q=black+cat").parse();
		// The first message's full image URL must equal its thumbnail URL with "_t.jpg" replaced
		// by ".jpg".
		assertEquals(14, messages.size());
		assertEquals("Black cat 2", titleOf(messages.get(0).getImage()));
		assertEquals(messages.get(0).getThumbnail().replace("_t.jpg", ".jpg"), messages.get(0).getImage());
		// Only the first 29 characters, the photos path prefix, are compared, so the rest of the
		// link may vary.
		assertEquals("http://www.flickr.com/photos/", messages.get(0).getLink().substring(0, 29));
	}

	/** The title of the listed photo that has this image URL. */
	static String titleOf(String image) throws Exception {
		// The file is read relative to the working directory on each call. The first row whose
		// second column occurs in the image URL supplies its third column. If no row matches, the
		// result is null.
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/photos.tsv"))) {
			String[] cols = line.split("\t");
			if (image.contains(cols[1])) {
				return cols[2];
			}
		}
		return null;
	}

	@Test
	public void googleJsonResultsBecomeMessagesWithTheirSource() throws Exception {
		String url = serve("{\"responseStatus\":200,\"responseData\":{\"results\":["
				+ "{\"unescapedUrl\":\"http://a/1.jpg\",\"tbUrl\":\" http://a/1t.jpg \",\"originalContextUrl\":\"http://a/\"}]}}");
		List<Message> messages = new JsonParserGoogle(url).parse(RuntimeEnvironment.getApplication().getResources());
		assertEquals(1, messages.size());
		assertEquals("http://a/1.jpg", messages.get(0).getImage());
		assertEquals("http://a/1t.jpg", messages.get(0).getThumbnail());
		assertEquals("http://a/", messages.get(0).getLink());
		assertEquals("Google", messages.get(0).getDescription());
		// A non-200 responseStatus makes parse return null rather than an empty list.
		assertNull(new JsonParserGoogle(serve("{\"responseStatus\":403}")).parse());
	}

	@Test
	public void bingXmlResultsBecomeMessages() throws Exception {
		// The second ImageResult sits outside Results, and only one message is expected. So only
		// results inside Results are collected, and each keeps its own link and thumbnail.
		String url = serve("<?xml version=\"1.0\"?><Response><Results><ImageResult><MediaUrl>http://b/1.jpg</MediaUrl>"
				+ "<DisplayUrl>http://b/</DisplayUrl><Thumbnail><Url>http://b/1t.jpg</Url></Thumbnail></ImageResult>"
				+ "</Results><ImageResult><MediaUrl>http://b/2.jpg</MediaUrl></ImageResult></Response>");
		List<Message> messages = new XmlPullFeedParserBing(url).parse();
		assertEquals(1, messages.size());
		assertEquals("http://b/1.jpg", messages.get(0).getImage());
		assertEquals("http://b/1t.jpg", messages.get(0).getThumbnail());
		assertEquals("http://b/", messages.get(0).getLink());
	}

	@Test
	public void fromTypeCodesMapBackAndUnknownOnesGiveNull() {
		// Codes map back to their constants. A code with no constant, 1 here, gives null instead
		// of throwing.
		assertEquals(FromType.HATENA_TAG, FromType.valueOf(9));
		assertEquals(FromType.ALL, FromType.valueOf(0));
		assertNull(FromType.valueOf(1));
	}

	@Test
	public void patchInputStreamSkipsAllThatIsAsked() throws Exception {
		// This stream skips at most one byte per call. PatchInputStream must keep skipping until
		// the requested count is reached or the data runs out. Here that gives 7 of the 10 bytes,
		// then only the 3 left.
		InputStream oneByteAtATime = new FilterInputStream(new ByteArrayInputStream(new byte[10])) {
			@Override
			public long skip(long n) throws java.io.IOException {
				return super.skip(Math.min(n, 1));
			}
		};
		PatchInputStream in = new PatchInputStream(oneByteAtATime);
		assertEquals(7, in.skip(7));
		assertEquals(3, in.skip(7));
	}
}
