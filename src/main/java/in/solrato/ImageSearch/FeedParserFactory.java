/*
 * Runs one image search against several sources at once and merges the results into the shared
 * MyMessage singleton. getMessages() first clears each per-source list. It then starts a worker
 * thread for every source whose include flag is set, and each worker builds a request URL from the
 * current page and keyword, parses the response and stores the list through its MyMessage setter.
 * The calling thread then joins the workers in a fixed order and appends every non-null list to
 * MyMessage.getMessages(). Static fields carry the Resources handed to the parsers and the paging
 * ids that INSTAGRAM keeps between calls.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * FeedParserFactory
 */
public abstract class FeedParserFactory {
	/**
	 * Charset used by URLEncoder.encode for the keyword in every request URL built below.
	 */
	static String encoding = "UTF-8";
	static String encoding_EUC = "EUC-JP";
	/**
	 * Resources passed to each parser. It is set only while getMessages(Resources) runs and is
	 * null otherwise.
	 */
	static Resources g_rs = null;

	/** Instagram用のmaxid */
	static ArrayList<String> aryMaxId;
	/**
	 * Page of the last INSTAGRAM request. With addMaxId it keeps aryMaxId so that the entry at
	 * index n is the max_tag_id used to request page n.
	 */
	static long nowPage;

	/**
	 * Adds an id only when it is the first one reported for the current page. After page 1 the
	 * list is ["", ""] with size 2, so nowPage 1 + 1 == 2 and the id lands at index 2, which the
	 * page 2 request reads. A second call for the same page finds size 3 and adds nothing. The
	 * list is created only by a page-1 INSTAGRAM request, so that request must come first.
	 */
	public static void addMaxId(String maxId) {
		if (nowPage + 1 == aryMaxId.size())
			aryMaxId.add(maxId);
	}

	/**
	 * Exposes x_rs to the worker threads through g_rs while the search and its joins run, then
	 * drops it once they return.
	 */
	public static void getMessages(Resources x_rs) {
		g_rs = x_rs;
		FeedParserFactory.getMessages();
		g_rs = null;
	}

	/**
	 * get Messages
	 */
	public static void getMessages() {
		// A thread stays null when its source is excluded, and the join section checks for that
		// before waiting.
		Thread threFLICKR = null;
		Thread threPICASA = null;
		Thread threIMGUR = null;
		Thread threTWITPIC = null;
		Thread threPHOTOZOU = null;
		Thread threHATENA_KEYWORD = null;
		Thread threHATENA_TAG = null;
		Thread threINSTAGRAM = null;

		// Clears every per-source result first, so a source that is excluded or throws inside its
		// worker stays null and is skipped at merge time.
		MyMessage.getInstance().setMsgGOOGLE(null);
		MyMessage.getInstance().setMsgFLICKR(null);
		MyMessage.getInstance().setMsgPICASA(null);
		MyMessage.getInstance().setMsgIMGUR(null);
		MyMessage.getInstance().setMsgTWITPIC(null);
		MyMessage.getInstance().setMsgPHOTOZOU(null);
		MyMessage.getInstance().setMsgHATENA_KEYWORD(null);
		MyMessage.getInstance().setMsgHATENA_TAG(null);
		MyMessage.getInstance().setMsgINSTAGRAM(null);

		// FLICKR by Thread
		if (MyMessage.getInstance().isIncludeFLICKR()) {
			threFLICKR = new Thread(new Runnable() {

				public void run() {
					try {
						// The worker reads the page and keyword when it runs, not when it is
						// created. Any exception inside it is swallowed and leaves its list null.
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						int num = 20;
						String url = "http://api.flickr.com/services/rest/?";
						url += "api_key=YOUR_FLICKR_API_KEY";
						url += "&method=flickr.photos.search";
						url += "&format=rest";
						url += "&per_page=" + String.valueOf(num);
						url += "&page=" + String.valueOf(page);
						url += "&sort=interestingness-desc";
						// If encoding throws, for example on a null keyword, the text parameter is
						// left off and the request is still sent.
						try {
							url += "&text=" + URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						XmlPullFeedParserFlickr parser = new XmlPullFeedParserFlickr(url);
						MyMessage.getInstance().setMsgFLICKR(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threFLICKR.start();
		}

		// PICASA by Thread
		if (MyMessage.getInstance().isIncludePICASA()) {
			threPICASA = new Thread(new Runnable() {

				public void run() {
					try {
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						int num = 20;
						String url = "http://picasaweb.google.com/data/feed/base/all?alt=rss&kind=photo";
						url += "&max-results=" + String.valueOf(num);
						// start-index counts from 1. Page 3 with 20 per page gives (3 - 1) * 20 +
						// 1 = 41.
						url += "&start-index=" + String.valueOf((page - 1) * num + 1);
						try {
							url += "&q=" + URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						XmlPullFeedParserPicasa parser = new XmlPullFeedParserPicasa(url);
						MyMessage.getInstance().setMsgPICASA(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threPICASA.start();
		}

		// IMGUR by Thread
		if (MyMessage.getInstance().isIncludeIMGUR()) {
			threIMGUR = new Thread(new Runnable() {
				public void run() {
					try {
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						String url = "http://imgur.com/gallery/";
						// Gallery pages count from 0, so search page 1 requests page/0.xml and
						// page 2 requests page/1.xml.
						url += "page/" + String.valueOf(page - 1) + ".xml";
						try {
							url += "?q=" + URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						XmlPullFeedParserImgur parser = new XmlPullFeedParserImgur(url);
						MyMessage.getInstance().setMsgIMGUR(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threIMGUR.start();
		}

		// TWITPIC by Thread
		if (MyMessage.getInstance().isIncludeTWITPIC()) {
			threTWITPIC = new Thread(new Runnable() {
				public void run() {
					try {
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						String url = "http://api.twitpic.com/2/tags/show.xml";
						url += "?page=" + String.valueOf(page);
						try {
							url += "&tag=" + URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						XmlPullFeedParserTwitPic parser = new XmlPullFeedParserTwitPic(url);
						MyMessage.getInstance().setMsgTWITPIC(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threTWITPIC.start();
		}

		// Photozou by Thread
		if (MyMessage.getInstance().isIncludePHOTOZOU()) {
			threPHOTOZOU = new Thread(new Runnable() {
				public void run() {
					try {
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						int num = 20;
						String url = "http://api.photozou.jp/rest/search_public?type=photo";
						// For page 2 with num 20 this gives limit 20 + 20 - 1 = 39, and below,
						// offset 20. For page 1 it gives limit 19 and offset 0.
						url += "&limit=" + String.valueOf(num + (page - 1) * num - 1);
						url += "&offset=" + String.valueOf((page - 1) * num);
						url += "&order_type=favorite";
						try {
							url += "&keyword=" + URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						XmlPullFeedParserPhotozou parser = new XmlPullFeedParserPhotozou(url);
						MyMessage.getInstance().setMsgPHOTOZOU(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threPHOTOZOU.start();
		}

		// HATENA KEYWORD by Thread
		if (MyMessage.getInstance().isIncludeHATENA_KEYWORD()) {
			threHATENA_KEYWORD = new Thread(new Runnable() {

				public void run() {
					try {
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						// Here the keyword is a path segment, so it goes before the query string.
						// If encoding throws, the path ends at /keyword/ with no term.
						String url = "http://f.hatena.ne.jp/keyword/";
						try {
							url += URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						url += "?mode=rss";
						url += "&page=" + String.valueOf(page);
						XmlPullFeedParserHatena parser = new XmlPullFeedParserHatena(url);
						MyMessage.getInstance().setMsgHATENA_KEYWORD(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threHATENA_KEYWORD.start();
		}

		// HATENA_TAG by Thread
		if (MyMessage.getInstance().isIncludeHATENA_TAG()) {
			threHATENA_TAG = new Thread(new Runnable() {
				public void run() {
					try {
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						// Same request shape as HATENA_KEYWORD but under the /t/ path, and parsed
						// by the same parser class.
						String url = "http://f.hatena.ne.jp/t/";
						try {
							url += URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						url += "?mode=rss";
						url += "&page=" + String.valueOf(page);
						XmlPullFeedParserHatena parser = new XmlPullFeedParserHatena(url);
						MyMessage.getInstance().setMsgHATENA_TAG(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threHATENA_TAG.start();
		}

		// INSTAGRAM by JSON
		if (MyMessage.getInstance().isIncludeINSTAGRAM()) {
			threINSTAGRAM = new Thread(new Runnable() {
				public void run() {
					try {
						long page = MyMessage.getInstance().getPage();
						String keyword = MyMessage.getInstance().getKeyword();
						String url = "https://api.instagram.com/v1/tags/";
						try {
							url += URLEncoder.encode(keyword, FeedParserFactory.encoding);
						} catch (Exception e) {
						}
						url += "/media/recent?client_id=YOUR_INSTAGRAM_CLIENT_ID";
						// 1ページ目でmaxidの一覧を初期化し、2ページ目以降は保存済みのmaxidを使う
						if (page == 1) {
							// Two placeholders fill indexes 0 and 1 so that a list index equals
							// the page number it serves. See addMaxId.
							FeedParserFactory.aryMaxId = new ArrayList<String>();
							FeedParserFactory.aryMaxId.add("");
							FeedParserFactory.aryMaxId.add("");
						} else if (page > 1) {
							// Reads the id stored while page - 1 was current. If none was
							// recorded, get throws, the catch below swallows it, and the INSTAGRAM
							// list stays null.
							url += "&max_tag_id=" + FeedParserFactory.aryMaxId.get((int) page);
						}
						// Set before parsing so that any later addMaxId call compares against this
						// page. A page below 1 skips both branches above and sends no max_tag_id.
						FeedParserFactory.nowPage = page;
						JsonParserInstagram parser = new JsonParserInstagram(url);
						MyMessage.getInstance().setMsgINSTAGRAM(parser.parse(FeedParserFactory.g_rs));
					} catch (Exception e) {
					}
				}
			});
			threINSTAGRAM.start();
		}

		// Joins run in this fixed order, so results are appended FLICKR, PICASA, IMGUR, TWITPIC,
		// PHOTOZOU, HATENA_KEYWORD, HATENA_TAG, INSTAGRAM, whatever order the threads finish in.
		// Each join waits at most 5000 ms, one after another, so with all eight sources stalled
		// the call can block for about 40 s.
		if (MyMessage.getInstance().isIncludeFLICKR() && threFLICKR != null) {
			try {
				// A worker still running after 5 s is not stopped, and anything it stores later is
				// not merged by this call.
				threFLICKR.join(5000);
				if (MyMessage.getInstance().getMsgFLICKR() != null) {
					// The first non-null source list becomes the merged list through setMessages,
					// and each later one is appended with addAll. Nothing here resets
					// getMessages(), so its earlier contents are kept.
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance().getMessages()
								.addAll(MyMessage.getInstance().getMsgFLICKR());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgFLICKR());
				}
			} catch (Exception e) {
			}
		}

		if (MyMessage.getInstance().isIncludePICASA() && threPICASA != null) {
			try {
				threPICASA.join(5000);
				if (MyMessage.getInstance().getMsgPICASA() != null) {
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance().getMessages()
								.addAll(MyMessage.getInstance().getMsgPICASA());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgPICASA());
				}
			} catch (Exception e) {
			}
		}

		if (MyMessage.getInstance().isIncludeIMGUR() && threIMGUR != null) {
			try {
				threIMGUR.join(5000);
				if (MyMessage.getInstance().getMsgIMGUR() != null) {
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance().getMessages()
								.addAll(MyMessage.getInstance().getMsgIMGUR());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgIMGUR());
				}
			} catch (Exception e) {
			}
		}

		if (MyMessage.getInstance().isIncludeTWITPIC() && threTWITPIC != null) {
			try {
				threTWITPIC.join(5000);
				if (MyMessage.getInstance().getMsgTWITPIC() != null) {
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance().getMessages()
								.addAll(MyMessage.getInstance().getMsgTWITPIC());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgTWITPIC());
				}
			} catch (Exception e) {
			}
		}

		if (MyMessage.getInstance().isIncludePHOTOZOU() && threPHOTOZOU != null) {
			try {
				threPHOTOZOU.join(5000);
				if (MyMessage.getInstance().getMsgPHOTOZOU() != null) {
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance().getMessages()
								.addAll(MyMessage.getInstance().getMsgPHOTOZOU());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgPHOTOZOU());
				}
			} catch (Exception e) {
			}
		}

		if (MyMessage.getInstance().isIncludeHATENA_KEYWORD()
				&& threHATENA_KEYWORD != null) {
			try {
				threHATENA_KEYWORD.join(5000);
				if (MyMessage.getInstance().getMsgHATENA_KEYWORD() != null) {
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance()
								.getMessages()
								.addAll(MyMessage.getInstance()
										.getMsgHATENA_KEYWORD());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgHATENA_KEYWORD());
				}
			} catch (Exception e) {
			}
		}

		if (MyMessage.getInstance().isIncludeHATENA_TAG()
				&& threHATENA_TAG != null) {
			try {
				threHATENA_TAG.join(5000);
				if (MyMessage.getInstance().getMsgHATENA_TAG() != null) {
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance().getMessages()
								.addAll(MyMessage.getInstance().getMsgHATENA_TAG());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgHATENA_TAG());
				}
			} catch (Exception e) {
			}
		}

		if (MyMessage.getInstance().isIncludeINSTAGRAM()
				&& threINSTAGRAM != null) {
			try {
				threINSTAGRAM.join(5000);
				if (MyMessage.getInstance().getMsgINSTAGRAM() != null) {
					if (MyMessage.getInstance().getMessages() != null)
						MyMessage.getInstance().getMessages()
								.addAll(MyMessage.getInstance().getMsgINSTAGRAM());
					else
						MyMessage.getInstance().setMessages(
								MyMessage.getInstance().getMsgINSTAGRAM());
				}
			} catch (Exception e) {
			}
		}

	}

}
