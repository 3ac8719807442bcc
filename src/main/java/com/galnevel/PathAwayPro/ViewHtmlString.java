package com.galnevel.PathAwayPro;

import android.webkit.WebView;

/**
 * ViewHtml for a page handed over in the extras "title" and "html".
 */
public class ViewHtmlString extends ViewHtml
{
	@Override
	protected void loadPostFromPermalink()
	{
		title=getIntent().getStringExtra("title");
		html=getIntent().getStringExtra("html");
		setTitle(title);
		WebView webView=(WebView) findViewById(R.id.webView);
		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
	}
}
