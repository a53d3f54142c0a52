/*
 * Shows a blog feed list with an optional video header and a blog-link footer, all loaded in the
 * background. getYouTubeAndFeed starts an APITask whose doInBackground reads the RSS feed into the
 * shared mRssItems field and asks API for video JSON. onPostExecute hands that JSON to onDataReady
 * through the OnFeedFinishedListener interface, and onDataReady builds the header and footer and
 * binds mRssItems to the list. mHeader also marks whether a result has arrived: onResume fetches
 * only while it is null, and refreshView, run by pull-to-refresh, clears it before fetching again.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnobex.com.btsuccess.app.Adapters.ArticleListAdapter;
import com.melnobex.com.btsuccess.app.ArticleDetailActivity;
import com.melnobex.com.btsuccess.app.Classes.API;
import com.melnobex.com.btsuccess.app.Classes.AnalyticsApplication;
import com.melnobex.com.btsuccess.app.Classes.DateUtils;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.Interfaces.OnFeedFinishedListener;
import com.melnobex.com.btsuccess.app.R;
import com.melnobex.com.btsuccess.app.RssReader.RssFeed;
import com.melnobex.com.btsuccess.app.RssReader.RssItem;
import com.melnobex.com.btsuccess.app.RssReader.RssReader;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ContentFragment extends Fragment implements OnFeedFinishedListener {

    private View mView;
    private View mHeader;
    private View mFooter;
    private ListView mListItems;
    private ProgressBar mProgress;
    /**
     * Set from the video JSON in onDataReady; the header and footer are added only while it is
     * non-null.
     */
    private String mVideoID;
    private String mVideoThumb;
    private String mVideoTitle;
    /**
     * Shared across threads: APITask assigns it on its background thread and onDataReady reads it
     * on the main thread.
     */
    private ArrayList<RssItem> mRssItems;
    private YTPlayerFragment mYTPlayerFragment;
    private FrameLayout mFragmentYouTube;
    private RelativeLayout mThumbLayout;
    private TextView mTxtVideoTitle;
    /**
     * The latest task; cancel(true) in onPause stops onPostExecute from running, so mHeader stays
     * null and the next onResume fetches again.
     */
    private APITask mTask;
    /**
     * When true, the video loop in doInBackground makes no request and the task returns null.
     */
    private boolean mIsCancelled = false;
    private Tracker mTracker;

    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    public void onPause() {
        super.onPause();
        mTask.cancel(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host's Application must be an AnalyticsApplication, or this cast throws
        // ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Content Overview")
                .setAction("View")
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetch only when no result has been delivered yet. mHeader is set by onDataReady, so a
        // resume after a load does not refetch, while one after a cancelled load does.
        if(mHeader == null) {
            mProgress.setVisibility(View.VISIBLE);
            getYouTubeAndFeed();
        }

    }

    @Override
    public void onDataReady(JSONObject results) {
        // Runs on the main thread from onPostExecute; results may be null, and then only the feed
        // list is bound.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // New header and footer views are inflated for each result, so views from an earlier load
        // must be taken off the list before these are added.
        mHeader = inflater.inflate(R.layout.fragment_youtube, null);
        mFooter = inflater.inflate(R.layout.fragment_content_footer, null);

        TextView blogLink = (TextView) mFooter.findViewById(R.id.blogLink);
        TextView youtubeLink = (TextView) mHeader.findViewById(R.id.youtubeLink);

        youtubeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.youtube.com/examplespeaker";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getActivity().startActivity(i);
            }
        });

        blogLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.site.example/blog?lid=androidapp";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getActivity().startActivity(i);
            }
        });



        try {
            // Get the video details
            if(results != null) {
                // Only the first entry of "items" is used, so an empty array throws. Fields read
                // are items[0].id.videoId, items[0].snippet.title and
                // items[0].snippet.thumbnails.medium.url. A missing key only skips the video.
                try {
                    JSONObject videoDetails = results.getJSONArray("items").getJSONObject(0);
                    mVideoID = videoDetails.getJSONObject("id").getString("videoId");
                    mVideoTitle = videoDetails.getJSONObject("snippet").getString("title");
                    mVideoThumb = videoDetails.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(mRssItems != null) {
                ArticleListAdapter itemsAdapter = new ArticleListAdapter(getActivity(), mRssItems);
                mListItems = (ListView) mView.findViewById(R.id.lvBlogFeed);
                mListItems.removeHeaderView(mHeader);
                mListItems.removeHeaderView(mFooter);
                // Older ListView versions take headers only while no adapter is set.
                mListItems.setAdapter(null);
                if(mVideoID != null) {
                    // Header and footer go in together and only with a video, so without a video
                    // the blog-link footer is not shown either.
                    mListItems.addHeaderView(mHeader);
                    mListItems.addFooterView(mFooter);
                    ImageView videoThumbContainer = (ImageView) mHeader.findViewById(R.id.imgYTThumb);

                    mThumbLayout = (RelativeLayout) mHeader.findViewById(R.id.youtubeThumb);
                    mFragmentYouTube = (FrameLayout) mHeader.findViewById(R.id.youtubeFragment);
                    ImageButton btnYTPlay = (ImageButton) mHeader.findViewById(R.id.btnYTPlay);
                    btnYTPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stop the audio if it is playing
                            SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("playerPaused", true);
                            editor.commit();

                            ToggleButton miniPlay = (ToggleButton) getActivity().findViewById(R.id.audioMiniPlay);
                            ToggleButton bigPlay = (ToggleButton) getActivity().findViewById(R.id.audioPlayerPlay);

                            if(miniPlay != null)
                                miniPlay.setChecked(false);

                            if(bigPlay != null)
                                bigPlay.setChecked(false);

                            // Swaps the thumbnail for the player container, then puts a new
                            // YTPlayerFragment for mVideoID into it; refreshView later removes
                            // that fragment through mYTPlayerFragment.
                            mThumbLayout.setVisibility(View.GONE);
                            mFragmentYouTube.setVisibility(View.VISIBLE);
                            mYTPlayerFragment = YTPlayerFragment.newInstance(mVideoID);
                            getFragmentManager().beginTransaction().replace(R.id.youtubeFragment, mYTPlayerFragment).commit();
                        }
                    });

                    // Picasso loads the thumbnail asynchronously into the header's image view.
                    Picasso.with(getActivity()).load(mVideoThumb).into(videoThumbContainer);

                    // The title view is part of the fragment's own layout, not the header, so it
                    // is looked up in mView.
                    mTxtVideoTitle = (TextView) mView.findViewById(R.id.txtYoutubeTitle);
                    mTxtVideoTitle.setText(mVideoTitle);
                    mTxtVideoTitle.setVisibility(View.VISIBLE);
                }

                mListItems.setAdapter(itemsAdapter);
                mListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        RssItem item = (RssItem) parent.getItemAtPosition(position);
                        // The video header and the blog footer hold no item.
                        if(item == null)
                            return;
                        Intent i = new Intent(getActivity(), ArticleDetailActivity.class);
                        Bundle data = new Bundle();
                        data.putString("title", item.getTitle());
                        // The pubdate extra holds the text from DateUtils.getDateDifference rather
                        // than the raw date.
                        data.putString("pubdate", DateUtils.getDateDifference(item.getPubDate()));
                        data.putString("content", item.getContent());
                        data.putString("link", item.getLink());
                        i.putExtra("item", data);

                        startActivity(i);
                    }
                });
            }
            // The indicators stop also when the feed read failed, and a pull tries again.
            mPullToRefreshLayout.setRefreshComplete();
            mProgress.setVisibility(View.GONE);
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.e("YOUTUBE-CONT", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_content, container, false);
        mPullToRefreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.ptr_layout_content);
        mProgress = (ProgressBar) mView.findViewById(R.id.contentProgress);
        mListItems = (ListView) mView.findViewById(R.id.lvBlogFeed);
        mTxtVideoTitle = (TextView) mView.findViewById(R.id.txtYoutubeTitle);
        // Stays visible until onDataReady has the feed's result.
        mProgress.setVisibility(View.VISIBLE);
        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Mark All Children as pullable
                .allChildrenArePullable()
                        // Set the OnRefreshListener
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        refreshView();
                    }
                })
                        // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);
        return mView;
    }

    /**
     * Puts the page back in its unloaded state and fetches again. mHeader is nulled here, so
     * doInBackground skips its own clean-up and onResume would also treat the page as unloaded.
     */
    public void refreshView() {
        // mRssItems is null until a feed read succeeds.
        if(mRssItems != null)
            mRssItems.clear();

        if(mYTPlayerFragment != null)
             getFragmentManager().beginTransaction().remove(mYTPlayerFragment).commit();

        mTxtVideoTitle.setVisibility(View.GONE);
        mListItems.removeHeaderView(mHeader);
        mListItems.removeFooterView(mFooter);
        mHeader = null;
        mFooter = null;
        mYTPlayerFragment = null;
        mProgress.setVisibility(View.VISIBLE);
        getYouTubeAndFeed();
    }

    private void getYouTubeAndFeed() {
        // APITask takes no input, so a null argument array is passed.
        String[] params = null;
        try {
            mTask = new APITask();
            mTask.setFeedFinishedListener(this);
            // An AsyncTask can run only once and must be started on the main thread, so each fetch
            // creates a new task.
            mTask.execute(params);
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.e("YOUTUBE-GET", e.getMessage());
        }
    }

    /**
     * An inner class, so doInBackground writes the fragment's fields directly; the listener set on
     * it is the fragment itself.
     */
    class APITask extends AsyncTask<String, Void, JSONObject> {

        private OnFeedFinishedListener listener;
        public void setFeedFinishedListener(OnFeedFinishedListener listener) {
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            API api = new API();
            JSONObject video = null;
            boolean videoLoaded = false;

            // Clears a header left by an earlier load; refreshView nulls mHeader beforehand, so
            // this runs only when a fetch starts while a result is showing.
            if(mHeader != null) {
                mListItems.removeHeaderView(mHeader);
                mListItems.removeHeaderView(mFooter);
                mHeader = null;
                mFooter = null;
                mRssItems.clear();
            }

            try {
                // Fetch RssReader Articles
                URL url = new URL(Library.FEED_URL);
                RssFeed feed = RssReader.read(url);
                mRssItems = feed.getRssItems();
                Log.d("YOUTUBE", "getting feed");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // The body sets videoLoaded on its first pass, so each task makes at most one video
            // request, and none if mIsCancelled is already true.
            while(videoLoaded == false && mIsCancelled == false) {
                video = api.getYouTubeVideo(Library.YOUTUBE_URL);
                videoLoaded = true;
            }
            // Only the video JSON is the task's result; the feed reaches onDataReady through
            // mRssItems.
            return video;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A task cancelled by onPause goes to onCancelled instead, so this call does not
            // happen.
            listener.onDataReady(result);
        }
    }
}
