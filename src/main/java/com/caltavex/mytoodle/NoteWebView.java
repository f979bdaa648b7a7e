/*
 * Renders a note's plain text as an HTML page, turning URLs and email addresses into links, and
 * reports taps, link clicks and layout changes to a single Listener. A touch-up posts a delayed
 * tap message and a link load posts a link message to the same Handler, so handleMessage can drop
 * the tap when the touch hit a link. While height-limited, onMeasure caps the height and records
 * whether the content overflowed, and the layout listener passes both flags on. expand and
 * collapse switch that mode and trigger a new measure.
 */
package com.caltavex.mytoodle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Pattern;

public class NoteWebView extends WebView implements Handler.Callback
{
	/**
	 * Taps and link clicks arrive through the Handler. onLayoutChanged gets the flags from the
	 * latest onMeasure pass.
	 */
	interface Listener
	{
		void onTap();
		void onLinkClicked(Uri url);
		void onLayoutChanged(boolean overflowing, boolean heightLimited);
	}
	private WebViewClient webViewClient;
	private int placeholderColor;
	private Listener listener;
	/**
	 * True by default, so a view starts capped at the peek height until expand is called.
	 */
	private boolean heightLimited = true;
	private boolean overflowing = false;
	/**
	 * Created only by the two-argument constructor, the one layout inflation uses. It queues both
	 * tap and link messages.
	 */
	private Handler handler;

	private static final int MSG_TAP = 1;
	private static final int MSG_LINK = 2;

	public NoteWebView(Context context) {
		super(context);
	}

	public NoteWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler(this);

		this.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
					// The tap is delayed 500 ms so that a link load from the same touch can cancel
					// it in handleMessage before it fires.
					handler.sendEmptyMessageDelayed(MSG_TAP, 500);
				}
				return false; // allow webview to pass the event on
			}
		});
		webViewClient = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The URL string travels as the message object and is parsed into a Uri in
				// handleMessage. Returning true keeps the web view from navigating itself.
				handler.sendMessage(Message.obtain(handler, MSG_LINK, url));
				return true;
			}

			@Override
			public void onPageFinished(WebView view, final String url)
			{
			}
		};
		this.setWebViewClient(webViewClient);
		addOnLayoutChangeListener(new OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				if (listener != null)
					listener.onLayoutChanged(overflowing, heightLimited);
			}
		});
		// Read once here. setContent uses it only for the empty-note hint.
		placeholderColor = ContextCompat.getColor(context, R.color.nearblack3);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setListener(Listener l)
	{
		this.listener = l;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Reset on every pass so a value from an earlier capped measure does not survive expand.
		overflowing = false;
		if (heightLimited)
		{
			// measure at the size of note peek view, if it's bigger, show a ... overflow hint
			int limitedHeightMeasure = MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST);
			// Measured at full height first, then again with a 200 pixel AT_MOST cap, and the
			// second call's result is the one kept. Example: content needing 350 px measures 350,
			// then at most 200, so overflowing becomes true. Content of 150 px measures 150 both
			// times and stays false.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int fullMeasuredHeight = this.getMeasuredHeight();
			super.onMeasure(widthMeasureSpec, limitedHeightMeasure);

			if (fullMeasuredHeight > this.getMeasuredHeight())
				overflowing = true;
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	public void expand()
	{
		// Clearing the flag alone changes nothing visible. requestLayout makes onMeasure run again
		// without the cap.
		heightLimited = false;
		this.invalidate();
		this.requestLayout();
	}

	public void collapse()
	{
		heightLimited = true;
		this.invalidate();
		this.requestLayout();
	}

	/**
	 * Taps are reported with a delay so that a link click arriving meanwhile can cancel them.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = false;
		if (msg.what == MSG_LINK)
		{
			handler.removeMessages(MSG_TAP);  // because we follow a link rather than opening the note editor
			handled = true;
			if (listener != null)
				listener.onLinkClicked(Uri.parse(msg.obj.toString()));
		}
		else if (msg.what == MSG_TAP)
		{
			handled = true;
			if (listener != null)
				listener.onTap();
		}
		return handled;
	}

	private String linkify(String html)
	{
		final Pattern WEB_URL_IN_TEXT = Pattern.compile("(\\b(?:https?|ftp|file|mailto|evernote|toodledo):\\/\\/[-A-Z0-9+&@#\\/%?=~_|!:,.;\\$\\[\\]]*[-A-Z0-9+&@#\\/%?=~_|!:,.;\\$\\[\\]])( |$|\\n|\\r|\\s)", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
		final Pattern EMAIL_ADDRESS_IN_TEXT = Pattern.compile("([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6})", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
		html = WEB_URL_IN_TEXT.matcher(html).replaceAll("<a magic target=\"_blank\" href=\"$1\">$1</a>$2");
		// Email addresses are wrapped after the URL pass, as mailto links. The domain needs a 2 to
		// 6 letter ending after its last dot.
		html = EMAIL_ADDRESS_IN_TEXT.matcher(html).replaceAll("<a magic target=\"_blank\" href=\"mailto:$1\">$1</a>");
		return html;
	}


	public void setContent(String text)
	{
		text = linkify(text);
		// Newlines become <br/> only after linkifying, so the URL pattern still sees \n as a
		// terminator. Empty text shows the placeholder instead, with the colour's alpha byte
		// masked off to fit #RRGGBB: for example, 0xFF1A1A1A formats as #1A1A1A.
		String html = text.length() > 0 ? text.replace("\n", "<br/>") : "<span style=\"color:" +
				String.format("#%06X", (0xFFFFFF & placeholderColor)) + "\"><i>Tap to add note</i></span>";
		html = "<html><head><style type=\"text/css\">ul,ol { margin-top: 0px; margin-bottom: -10px;}\nli { margin:-8px 0px -8px 0px;padding:0px;}\nhtml, body { width:100%; height:100%; margin:0px; padding:0px; }\n</style></head><body>" +
		       html +
		       "</body></html>";

		this.loadDataWithBaseURL(null, html, null, "utf-8", null);
	}



	/**
	 * Replaces this view in its parent with a freshly inflated copy that keeps the listener and height mode.
	 * @param activity the activity whose inflater is used
	 * @return the new webview
	 */
	public NoteWebView reinflateIn(Activity activity)
	{
		// Requires a ViewGroup parent. The new view takes the old one's index, so sibling order is
		// unchanged. Inflating against the parent with attachToRoot false gives it the parent's
		// layout params without adding it twice. Content is not carried over, so callers call
		// setContent afterwards.
		ViewGroup parent = (ViewGroup)getParent();
		int index = parent.indexOfChild(this);
		parent.removeView(this);

		NoteWebView newWv = (NoteWebView)activity.getLayoutInflater().inflate(R.layout.note_web_view, parent,false);
		newWv.setListener(listener);
		if (heightLimited)
			newWv.collapse();
		else
			newWv.expand();

		parent.addView(newWv, index);
		return newWv;
	}
}
