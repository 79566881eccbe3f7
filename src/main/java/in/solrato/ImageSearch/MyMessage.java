/*
 * A single process-wide object that screens and parsers share through getInstance(). It holds
 * references to the web, grid and slideshow activities, the search options (safe search, size,
 * color, type, keyword and page), per-source inclusion flags and per-source result lists. Apart
 * from loadFeed, every method is a plain getter or setter that stores or returns the caller's
 * reference as is. The instance is created when the class is initialized, and the constructor is
 * private, so getInstance never returns null and always returns the same object. loadFeed clears
 * the combined message list and then hands the actual fetching to FeedParserFactory.getMessages.
 */
package in.solrato.ImageSearch;

import android.content.res.Resources;
import android.util.Log;

import in.solrato.common.CommonActivitySlideShow;

import java.util.List;

public class MyMessage {

	// +++WebView+++
	private ActivityWebView _actWebView;	// WebView
	// ---WebView---

	// +++GridView+++
	private ActivityGridView _actGridView;	// GridView
	// ---GridView---

	// +++SlideShow+++
	private CommonActivitySlideShow _actSlideShow;	// SlideShow
	// ---SlideShow---

	// +++FeedParser(Common)+++
	private List<Message> _messages;		// Message
	private List<Message> _webMessages;		// Google Image Message
	private List<Message> _localMessages;	// Device Image Message
	/**
	 * Starts at 1. setPage accepts any long without a range check.
	 */
	private long _page = 1L;				// Google Image Parameter
	private String _safesearch	= null;		// 不適切な画像を除外
	private String _imgsz		= null;		// 画像サイズ
	private String _imgc		= null;		// 白黒／カラーのみ
	private String _imgtype		= null;		// 画像形式
	private String _keyword		= null;		// 検索キーワード
	// +++FeedParser(Common)---

	// +++FeedParser(Each)+++
	private boolean includeFLICKR		= false;
	/**
	 * Every inclusion flag, including includeFLICKR above, starts false, so a source stays off
	 * until its setter is called with true.
	 */
	private boolean includePICASA		= false;
	private boolean includeINSTAGRAM	= false;
	private boolean includeTWITPIC		= false;
	private boolean includeIMGUR		= false;
	private boolean includePHOTOZOU		= false;
	private boolean includeHATENA_KEYWORD	= false;		// 検索対象：はてな(キーワード)
	private boolean includeHATENA_TAG		= false;		// 検索対象：はてな(タグ)
	/**
	 * Each per-source list starts null and changes only through its setter. Because the setter
	 * stores the caller's list itself, later changes the caller makes to that list are visible
	 * here.
	 */
	private List<Message> msgGOOGLE;
	private List<Message> msgFLICKR;
	private List<Message> msgPICASA;
	private List<Message> msgINSTAGRAM;
	private List<Message> msgTWITPIC;
	private List<Message> msgIMGUR;
	private List<Message> msgPHOTOZOU;
	private List<Message> msgHATENA_KEYWORD;
	private List<Message> msgHATENA_TAG;
	// ---FeedParser(Each)---

	// instance
	private static MyMessage instance = new MyMessage();

	/**
	 * Returns the eagerly built instance; no other instance can be made, because the constructor
	 * is private.
	 */
	public static MyMessage getInstance() {
		return instance;
	}

	/*
	 * コンストラクタ
	 */
	private MyMessage() {
	}

	public CommonActivitySlideShow getActSlideShow() {
		return _actSlideShow;
	}

	public void setActSlideshow(CommonActivitySlideShow actSlideShow) {
		this._actSlideShow = actSlideShow;
	}

	public ActivityGridView getActGridView() {
		return _actGridView;
	}

	public void setActGridView(ActivityGridView _actGridView) {
		this._actGridView = _actGridView;
	}

	public ActivityWebView getActWebView() {
		return _actWebView;
	}

	public void setActWebView(ActivityWebView _actWebView) {
		this._actWebView = _actWebView;
	}

	public boolean isIncludeFLICKR() {
		return includeFLICKR;
	}

	public void setIncludeFLICKR(boolean includeFLICKR) {
		this.includeFLICKR = includeFLICKR;
	}

	public boolean isIncludePICASA() {
		return includePICASA;
	}

	public void setIncludePICASA(boolean includePICASA) {
		this.includePICASA = includePICASA;
	}

	public boolean isIncludeIMGUR() {
		return includeIMGUR;
	}

	public void setIncludeIMGUR(boolean includeIMGUR) {
		this.includeIMGUR = includeIMGUR;
	}

	public boolean isIncludeTWITPIC() {
		return includeTWITPIC;
	}

	public void setIncludeTWITPIC(boolean includeTWITPIC) {
		this.includeTWITPIC = includeTWITPIC;
	}

	public boolean isIncludePHOTOZOU() {
		return includePHOTOZOU;
	}

	public void setIncludePHOTOZOU(boolean includePHOTOZOU) {
		this.includePHOTOZOU = includePHOTOZOU;
	}

	public boolean isIncludeHATENA_KEYWORD() {
		return includeHATENA_KEYWORD;
	}

	public void setIncludeHATENA_KEYWORD(boolean includeHATENA_KEYWORD) {
		this.includeHATENA_KEYWORD = includeHATENA_KEYWORD;
	}

	public boolean isIncludeHATENA_TAG() {
		return includeHATENA_TAG;
	}

	public void setIncludeHATENA_TAG(boolean includeHATENA_TAG) {
		this.includeHATENA_TAG = includeHATENA_TAG;
	}

	public boolean isIncludeINSTAGRAM() {
		return includeINSTAGRAM;
	}

	public void setIncludeINSTAGRAM(boolean includeINSTAGRAM) {
		this.includeINSTAGRAM = includeINSTAGRAM;
	}

	public void setSafeSearch(String safesearch) {
		this._safesearch = safesearch;
	}

	public String getSafeSearch() {
		return this._safesearch;
	}

	public void setGoogleImgsz(String imgsz) {
		this._imgsz = imgsz;
	}

	public String getGoogleImgsz() {
		return this._imgsz;
	}

	public void setGoogleImgc(String imgc) {
		this._imgc = imgc;
	}

	public String getGoogleImgc() {
		return this._imgc;
	}

	public void setGoogleImgtype(String imgtype) {
		this._imgtype = imgtype;
	}

	public String getGoogleImgtype() {
		return this._imgtype;
	}

	public void setKeyword(String keyword) {
		// Each full-width space is replaced with an ordinary space, so a keyword typed as two
		// words separated by a full-width space is stored with a plain space between them. A null
		// keyword throws NullPointerException here.
		this._keyword = keyword.replaceAll("　"," ");
	}

	public String getKeyword() {
		return this._keyword;
	}

	public void setPage(long page) {
		this._page = page;
	}

	public long getPage() {
		return this._page;
	}

	/*
	 *  G O O G L E
	 */
	public List<Message> getMsgGOOGLE() {
		return msgGOOGLE;
	}

	public void setMsgGOOGLE(List<Message> msgGOOGLE) {

		// The list is stored by reference; passing null clears the Google results.
		this.msgGOOGLE = msgGOOGLE;
	}

	/*
	 *  F L I C K R
	 */
	public List<Message> getMsgFLICKR() {
		return msgFLICKR;
	}

	public void setMsgFLICKR(List<Message> msgFLICKR) {
		this.msgFLICKR = msgFLICKR;
	}

	/*
	 *  P I C A S A
	 */
	public List<Message> getMsgPICASA() {
		return msgPICASA;
	}

	public void setMsgPICASA(List<Message> msgPICASA) {
		this.msgPICASA = msgPICASA;
	}

	/*
	 *  I M G U R
	 */
	public List<Message> getMsgIMGUR() {
		return msgIMGUR;
	}

	public void setMsgIMGUR(List<Message> msgIMGUR) {
		this.msgIMGUR = msgIMGUR;
	}

	/*
	 *  T W I T P I C
	 */
	public List<Message> getMsgTWITPIC() {
		return msgTWITPIC;
	}

	public void setMsgTWITPIC(List<Message> msgTWITPIC) {
		this.msgTWITPIC = msgTWITPIC;
	}

	/*
	 *  P H O T O Z O U
	 */
	public List<Message> getMsgPHOTOZOU() {
		return msgPHOTOZOU;
	}

	public void setMsgPHOTOZOU(List<Message> msgPHOTOZOU) {
		this.msgPHOTOZOU = msgPHOTOZOU;
	}

	/*
	 *  H A T E N A ( K E Y W O R D )
	 */
	public List<Message> getMsgHATENA_KEYWORD() {
		return msgHATENA_KEYWORD;
	}

	public void setMsgHATENA_KEYWORD(List<Message> msgHATENA_KEYWORD) {
		this.msgHATENA_KEYWORD = msgHATENA_KEYWORD;
	}

	/*
	 *  H A T E N A ( T A G )
	 */
	public List<Message> getMsgHATENA_TAG() {
		return msgHATENA_TAG;
	}

	public void setMsgHATENA_TAG(List<Message> msgHATENA_TAG) {
		this.msgHATENA_TAG = msgHATENA_TAG;
	}
	/*
	 *  I N S T A G R A M
	 */
	public List<Message> getMsgINSTAGRAM() {
		return msgINSTAGRAM;
	}

	public void setMsgINSTAGRAM(List<Message> msgINSTAGRAM) {
		this.msgINSTAGRAM = msgINSTAGRAM;
	}

	public void setMessages(List<Message> _messages) {
		// Holds the combined list that loadFeed resets to null.
		this._messages = _messages;
	}

	public List<Message> getWebMessages() {
		return _webMessages;
	}

	public void setWebMessages(List<Message> _webMessages) {
		this._webMessages = _webMessages;
	}

	public List<Message> getLocalMessages() {
		return _localMessages;
	}

	public void setLocalMessages(List<Message> _localMessages) {
		this._localMessages = _localMessages;
	}

	public List<Message> getMessages() {
		return _messages;
	}

	/**
	 * _messages is set to null before the factory call, so the previous list is not kept if the
	 * call fails. Any Throwable, Errors included, is caught and logged here, so the caller never
	 * sees the failure. Afterwards getMessages returns null unless the factory call stored a new
	 * list.
	 */
	public void loadFeed(Resources resources) {
		try {
			_messages = null;
			FeedParserFactory.getMessages(resources);
		} catch (Throwable t) {
			Log.e("MyMessage",t.getMessage(),t);
		}
	}
}
