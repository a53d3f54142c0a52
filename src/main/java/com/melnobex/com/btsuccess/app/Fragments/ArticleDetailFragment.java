/*
 * Shows one article in full from the fragment's arguments: "title" and "pubdate" go into text
 * views, and "content" is wrapped in a styled HTML page and loaded into a WebView. The first img
 * src in the content, found with Jsoup, is loaded by Picasso into the header image. An analytics
 * event is sent when the fragment is created. A scroll listener on the enclosing scroll view shows
 * the action bar when scrolling up and hides it when scrolling down past 400 px.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Classes.AnalyticsApplication;
import com.melnobex.com.btsuccess.app.Classes.ScrollingScrollView;
import com.melnobex.com.btsuccess.app.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ArticleDetailFragment extends Fragment {

    // Google Analytics
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on configuration changes such as rotation, so
        // onCreate and its analytics event run once per article, not once per rotation.
        setRetainInstance(true);

        // Set up analytics
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();


        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ArticleDetail")
                .setAction("Read Article")
                .build());

    }

    @Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_article_detail,
				container, false);

        ScrollingScrollView articleView = (ScrollingScrollView) rootView.findViewById(R.id.articleView);
        final ImageView articleImage = (ImageView) rootView.findViewById(R.id.imgArticleImage);
		TextView title = (TextView) rootView.findViewById(R.id.tvArticleTitle);
		TextView date = (TextView) rootView.findViewById(R.id.tvArticlePubDate);
		WebView content = (WebView) rootView.findViewById(R.id.wvArticleDetail);

        // On scroll actions
        articleView.setOnScrollListener(new ScrollingScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(ScrollingScrollView v, int l, int t,
                                        int oldl, int oldt) {

                // t is the new vertical offset and oldt the previous one. Moving up always shows
                // the bar, and moving down hides it only past 400: oldt 450 to t 500 hides it,
                // while oldt 250 to t 300 changes nothing.
                if (t < oldt) {
                    getActivity().getActionBar().show();
                } else if (t > 400) {
                    getActivity().getActionBar().hide();
                }
            }
        });
		
		Bundle bundle = getArguments();
		// Without arguments the views keep their layout defaults and the WebView loads nothing.
		if (bundle != null) {
			title.setText(bundle.getString("title"));
			date.setText(bundle.getString("pubdate"));

			// The style hides any image that is the first child of a first-child paragraph. The
			// code below puts the content's first image in the header. The font is a relative url,
			// so it resolves against the assets base URL given to the WebView.
			String articleData = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n\n<style>@font-face {font-family: 'roboto-lt'; src: url('fonts/RobotoCondensed-Light.ttf');} \nbody{color: #333; padding: 4px 16px; font-family: roboto-lt;}\np:first-child img:first-child {display: none;} \na{color:#5971ad;}\nimg{width:100%;}\nh2{color:#436082;text-align:center;}\n.feedflare{display:none!important;}\n.author_bio{display:none;}\n.topics {display: none;}\n</style></head><body>"
                    + bundle.getString("content") + "</body></html>";

            // Articles without an image keep the header image empty
            Element firstImage = Jsoup.parse(bundle.getString("content"))
                    .select("img").first();
            // Content with no img leaves the header ImageView untouched.
            if (firstImage != null) {
                String imgUrl = firstImage.attr("src");

                Picasso.with(getActivity()).load(imgUrl).into(articleImage);
            }

			// A plain WebChromeClient lets the WebView hand page-level browser events, such as
			// JavaScript dialogs and progress, to the app instead of dropping them.
			content.setWebChromeClient(new WebChromeClient());
			// dont allow zoom removes the zoom controls
			content.getSettings().setBuiltInZoomControls(false);
			// The page is built from the string above rather than fetched, and its encoding is
			// given as UTF-8. The assets folder is its base, where the style's font lies.
			content.loadDataWithBaseURL("file:///android_asset/", articleData, "text/html",
					"UTF-8", null);
		}
		
		
		return rootView;
	}
}
