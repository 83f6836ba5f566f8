/*
 * Shows one page file of a book in a WebView. Without a search term the file loads straight from
 * disk; with one, its text is shown with every match highlighted. newInstance fills the fields and
 * also stores the path and term as arguments, which a reads back when context is null. A tap on a
 * link of the form ".../page/<id>" near the start of the URL sends a message to the handler, and
 * other links leave the app through an ACTION_VIEW intent.
 */
package com.dalrerix.cfbookreader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import c.a.a.a.d;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageFragment extends d {

	/**
	 * Set by newInstance, or from getActivity() when rebuilt from arguments.
	 */
	private Context context;
	private String filePath;
	/**
	 * Receives page-link taps; it is not kept in the arguments.
	 */
	private Handler handler;
	private String searchTerm;

	public static PageFragment newInstance(Context context, String filePath, Handler h,String searchTerm) {
		PageFragment pf = new PageFragment();
		pf.setContext(context);
		pf.setFilePath(filePath);
		pf.setHandler(h);
		pf.setSearchTerm(searchTerm);
		// Kept as arguments too: the system hands only those back when it recreates the fragment
		Bundle args = new Bundle();
		args.putString("filePath", filePath);
		args.putString("searchTerm", searchTerm);
		pf.setArguments(args);
		return pf;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Recreated by the system: only the arguments were kept
		if (context == null) {
			setContext(getActivity());
			setFilePath(getArguments().getString("filePath"));
			setSearchTerm(getArguments().getString("searchTerm"));
		}
		final WebView webview = new WebView(context);
		webview.setBackgroundColor(Color.WHITE);
		webview.getSettings().setBuiltInZoomControls(true);

		webview.setWebViewClient(new WebViewClient() {	
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				int pos=url.indexOf("page/");
				String page_id=url.substring(pos+5, url.length());
				Log.v("CFBookReader", "before redierctToPage() called page_id: " +page_id);
				Log.v("CFBookReader", "before redierctToPage() position of page/: " +pos);
				// links to another page of the book are handed to the handler, others open in a browser
				if(pos>0 && pos <9){
					// Sends message what 1 with the page id string as obj. Returning true stops
					// the WebView from loading the URL itself.
					handler.obtainMessage(1,page_id).sendToTarget();				
				}else{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					PageFragment.this.a(browserIntent);
				}
				return true;
			}
		});

		// An empty term loads the page through its file URL, keeping the page's own HTML and
		// links.
		try {
			if(searchTerm.length()==0)
				webview.loadUrl("file://" + filePath);
		} catch (Exception e) { 
			e.printStackTrace();
		}



		// With a term, the file is read as raw text and every case-insensitive match is rewritten.
		// Pattern.quote makes the term match literally, and quoteReplacement keeps any $ or \
		// literal. Each match is replaced by the HTML-encoded term itself, so "Cell" found by
		// searching "cell" is shown as "cell".
		if(searchTerm.length()!=0){
			String line=null;
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader reader=null;
			try {
				reader = new BufferedReader(new FileReader(filePath));
				while ((line = reader.readLine()) != null) {
					// Each line break becomes a space, joining the lines into a single HTML
					// string.
					stringBuilder.append(line + " ");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Closes the reader even when reading failed; any text read before the failure
					// is still shown.
					if (reader != null) reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// highlight every case-insensitive occurrence of the search term
			String text_data= String.valueOf(stringBuilder).replaceAll("(?i)" + Pattern.quote(searchTerm),Matcher.quoteReplacement("<font color='red'><strong>"+TextUtils.htmlEncode(searchTerm)+"</strong></font>"));
			// Loaded with no base URL, as text/html in UTF-8.
			webview.loadDataWithBaseURL(null, text_data,"text/html", "utf-8", null);
		}
		return webview;
	};

	public void setContext(Context context) {
		this.context = context;
	}
	public void setHandler(Handler h) {
		this.handler = h;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

}
