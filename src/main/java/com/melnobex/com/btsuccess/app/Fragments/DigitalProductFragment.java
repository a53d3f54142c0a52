/*
 * Lists the items of one digital product passed in the fragment's arguments and opens each one by
 * its media type. Library.mediaTypeFromUrl picks the path: video goes to VideoPlayerActivity,
 * audio to an AudioPlayerFragment in the sliding panel, and a PDF through DownloadManager into
 * PDFViewActivity. For a PDF not yet in the app's external downloads folder, downloadPdf enqueues
 * a download and keeps its id in enqueue. mPdfReceiver, registered in onResume and unregistered in
 * onStop, waits for that id and calls downloadPdf again, which now finds the file and opens it. If
 * the media player service is running with a player, the panel is shown at creation with its
 * current track.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melnobex.com.btsuccess.app.Adapters.DigitalProductListAdapter;
import com.melnobex.com.btsuccess.app.Classes.AnalyticsApplication;
import com.melnobex.com.btsuccess.app.Classes.DigitalItem;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.PDFViewActivity;
import com.melnobex.com.btsuccess.app.R;
import com.melnobex.com.btsuccess.app.Services.MediaPlayerService;
import com.melnobex.com.btsuccess.app.VideoPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class DigitalProductFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View mView;
    /**
     * The activity captured in onCreateView; onResume and onStop use it to register and unregister
     * the receiver.
     */
    private Context mContext;
    private BroadcastReceiver mPdfReceiver;
    /**
     * Set by toggleMiniControls only when the service is running; onItemClick uses it to pause
     * audio before a video starts.
     */
    private MediaPlayerService mService;
    private FrameLayout mPanelLayout;
    /**
     * The fragment arguments: "items" holds a serialized list of DigitalItem, plus "name" and
     * "imageUrl"; the bundle is also passed to the video player as "parent".
     */
    private Bundle mBundle;
    private ProgressBar mProgress;
    private Tracker mTracker;
    /**
     * Stays null until downloadPdf enqueues a request; until then the receiver ignores every
     * completion.
     */
    private DownloadManager dm;
    /**
     * Id of the most recent download request; each new request overwrites it.
     */
    private long enqueue;
    /**
     * Name of the last clicked item, used as the PDF title when a download finishes.
     */
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so enqueue, dm and mTitle outlive a
        // rotation while a download runs.
        setRetainInstance(true);

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("onStop")
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mView = inflater.inflate(R.layout.fragment_digital_product, container, false);
        // Inflated with no parent because the list adopts it in addHeaderView.
        View header = inflater.inflate(R.layout.digital_product_list_header, null);

        mPanelLayout = (FrameLayout) mView.findViewById(R.id.slidingPanelContainer);
        mProgress = (ProgressBar) mView.findViewById(R.id.pdfProgress);

        ListView itemsList = (ListView) mView.findViewById(R.id.lvDigitalProducts);
        mBundle = getArguments();


        if(mBundle != null) {
            // Deserialize the items
            ArrayList<DigitalItem> items = (ArrayList<DigitalItem>) mBundle.getSerializable("items");
            DigitalProductListAdapter adapter = new DigitalProductListAdapter(getActivity(), items);
            // Passing false for isSelectable keeps header clicks away from onItemClick; the header
            // is added before setAdapter.
            itemsList.addHeaderView(header, null, false);
            itemsList.setAdapter(adapter);


            if(items != null) {
                TextView txtDPTitle = (TextView) mView.findViewById(R.id.txtDPTitle);
                txtDPTitle.setText(mBundle.getString("name"));

                String imageUrl = mBundle.getString("imageUrl");
                ImageView imgDPImage = (ImageView) mView.findViewById(R.id.imgDPImage);

                // isImageUrl checks only lower-case .png, .jpg and .gif endings, so any other name
                // hides the image view.
                if(imageUrl != null && isImageUrl(imageUrl)) {
                    // A bare file name such as "cover.png" gets the products/originals prefix;
                    // anything starting with "http", https included, is used as given.
                    if(!imageUrl.startsWith("http")) {
                        imageUrl = "http://www.site.example/images/products/originals/" + imageUrl;
                    }

                    Picasso.with(getActivity()).load(imageUrl).into(imgDPImage);
                }
                else {
                    imgDPImage.setVisibility(View.GONE);
                }
            }

            itemsList.setOnItemClickListener(this);
            toggleMiniControls();
        }

        mPdfReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The id extra defaults to 0 when absent; comparing with enqueue skips downloads
                // this fragment did not start last.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && dm != null
                        && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == enqueue) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Only the download with the id in enqueue, the most recent request, gets here,
                    // so only it can open a PDF; the ends of other downloads are skipped above.
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    // The cursor is empty when the download has been removed from DownloadManager;
                    // then nothing happens and the progress bar stays.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // fileUri is the local copy; downloadPdf takes its last segment, finds
                            // that file in the downloads folder and opens it instead of
                            // downloading again.
                            downloadPdf(mTitle, Uri.parse(fileUri));
                        }
                        else {
                            mProgress.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "Unable to download this file", Toast.LENGTH_SHORT).show();
                        }
                    }
                    c.close();
                }
            }
        };


        return mView;
    }

    private void toggleMiniControls() {
        // The panel is shown only when the service runs, its instance exists and it has a player;
        // running without a player leaves the layout's visibility as it is.
        if(Library.isMediaPlayerServiceRunning(mContext)) {
            mService = MediaPlayerService.getInstance();

            if(mService != null) {
                if(mService.getMediaPlayer() != null) {
                    showAudio();
                }
            }
        }
        else {
            mPanelLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header is not selectable, so every clicked row holds a DigitalItem.
        DigitalItem item = (DigitalItem) parent.getItemAtPosition(position);
        Intent i = new Intent();
        Bundle data = new Bundle();
        mTitle = item.getName();
        // Non-lessons always use the download URL; lessons use it only when getIsDownload is true,
        // otherwise the video URL.
        String url = item.getDownloadUrl();
        data.putString("name", item.getName());
        data.putString("downloadUrl", item.getDownloadUrl());
        data.putBoolean("isLesson", item.isLesson());

        if(item.isLesson()) {
            String image = item.getImageUrl();

            if(item.getIsDownload()) {
                url = item.getDownloadUrl();
            }
            else {
                url = item.getVideoUrl();
            }

            data.putString("imageUrl", image);
            data.putString("hdVideoUrl", item.getHdVideoUrl());
            data.putString("videoUrl", item.getVideoUrl());
            data.putBoolean("isDownload", item.getIsDownload());
            data.putInt("watchedSeconds", item.getWatchedSeconds());
        }

        // i carries this "lesson" bundle, but it is only used for audio.
        i.putExtra("lesson", data);
        // The type comes from the URL before the host rewrite below; values other than 1 to 4
        // match no case and the click does nothing.
        int fileType = Library.mediaTypeFromUrl(url);

        if(url != null && url.contains("bgs.site.example")) {
            // ".example/" is 9 characters, so a URL ending ".example/media/a.mp3" passes
            // "media/a.mp3" to the Library helper.
            url = Library.AmazonS3Url(url.substring(url.lastIndexOf(".example/")+9));
        }

        switch(fileType) {
            // Video
            case 1:
                Intent i1 = new Intent(getActivity(), VideoPlayerActivity.class);
                i1.putExtra("url", url);
                // The title is the product's name from the arguments, not the clicked item's name.
                i1.putExtra("name", getArguments().getString("name"));
                i1.putExtra("parent", mBundle);

                // Pauses running audio and unchecks both toggles in this fragment's views before
                // the video opens.
                if(mService != null && mService.getMediaPlayer() != null) {
                    if(mService.getMediaPlayer().isPlaying()) {
                        mService.pauseMediaPlayer();
                        ToggleButton miniPlay = (ToggleButton) mView.findViewById(R.id.audioMiniPlay);
                        ToggleButton bigPlay = (ToggleButton) mView.findViewById(R.id.audioPlayerPlay);
                        miniPlay.setChecked(false);
                        bigPlay.setChecked(false);
                    }
                }

                AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("DigitalProduct")
                        .setAction("Button Click")
                        .setLabel("Watch Video")
                        .build());
                startActivity(i1);
                break;
            // Audio
            case 2:
                // startAudio reads these two extras into the "Prefs" file and the player
                // fragment's arguments.
                i.putExtra("AudioStream", url);
                i.putExtra("AudioTitle", mTitle);
                startAudio(i);

                // Uses the tracker from onCreate, or the one fetched on an earlier video or PDF
                // click.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("DigitalProduct")
                        .setAction("Button Click")
                        .setLabel("Play Audio")
                        .build());
                mPanelLayout.setVisibility(View.VISIBLE);
                break;
            // Pdf
            case 3:
                application = (AnalyticsApplication) getActivity().getApplication();
                mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MediaDialog")
                        .setAction("Button Click")
                        .setLabel("Read PDF")
                        .build());
                // The remote URL is passed; a local copy with the same last path segment opens at
                // once, otherwise a download starts.
                downloadPdf(mTitle, Uri.parse(url));
                break;
            //Unknown
            case 4:
                Toast.makeText(getActivity(), "Unable to play this file", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Saves the stream and title in "Prefs" as PlayingStream and StreamTitle, then shows a new
     * AudioPlayerFragment with "url" and "title" in the sliding panel.
     */
    public void startAudio(Intent i) {
        Bundle args = new Bundle();

        SharedPreferences settings = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PlayingStream", i.getStringExtra("AudioStream"));
        editor.putString("StreamTitle", i.getStringExtra("AudioTitle"));
        editor.commit();

        args.putString("url", i.getStringExtra("AudioStream"));
        args.putString("title", i.getStringExtra("AudioTitle"));

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        AudioPlayerFragment fragment = new AudioPlayerFragment();
        fragment.setArguments(args);

        // replace() rather than add(), so the container keeps one AudioPlayerFragment.
        ft.replace(R.id.slidingPanelContainer, fragment);
        ft.commit();
    }

    /**
     * Rebuilds the panel for audio already in the service, passing its title and stream URL,
     * "notification" true, and "paused" true when the player is paused; it uses add(), unlike
     * startAudio.
     */
    private void showAudio() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle args = new Bundle();
        args.putString("title", mService.getTitle());
        args.putString("url", mService.getStreamUrl());
        args.putBoolean("notification", true);

        if(mService.getMediaPlayer().isPaused())
            args.putBoolean("paused", true);

        AudioPlayerFragment fragment = new AudioPlayerFragment();
        mPanelLayout.setVisibility(View.VISIBLE);

        fragment.setArguments(args);
        ft.add(R.id.slidingPanelContainer, fragment);
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only for download completions, and only while this fragment is between onResume
        // and onStop.
        mContext.registerReceiver(mPdfReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onStop() {
        super.onStop();
        mContext.unregisterReceiver(mPdfReceiver);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    private Boolean isImageUrl(String url) {
        return (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif"));
    }

    /**
     * Tests the full path built by downloadPdf; a present file means the PDF was downloaded
     * before.
     */
    public Boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Opens PDFViewActivity with the URI's string form as "pdfName"; a missing activity is only
     * logged.
     */
    public void showDownload(Intent intent, Uri uri) {
        mProgress.setVisibility(View.GONE);
        Intent i = new Intent(mContext, PDFViewActivity.class);

        i.putExtra("pdfName", uri.toString());
        try {
            startActivity(i);
        }
        catch(ActivityNotFoundException e) {
            Log.e("DOWNLOAD", e.getMessage());
        }
    }

    /**
     * Hides the progress bar and opens the local PDF with its title; unlike showDownload, a
     * failure to start the activity is not caught.
     */
    public void showDownloadEx(String title, String file) {
        mProgress.setVisibility(View.GONE);
        Intent i = new Intent(mContext, PDFViewActivity.class);
        i.putExtra("title", title);


        i.putExtra("pdfName", file);
        startActivity(i);
    }

    public void downloadPdf(String title, Uri uri) {
        // The path is the app's external downloads folder plus the URI's last segment, for example
        // ".../Download/guide.pdf".
        String fullpath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + uri.getLastPathSegment();
        if (!fileExists(fullpath)) {
            mProgress.setVisibility(View.VISIBLE);
            dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The destination name equals the last segment that fullpath checks, so once this
            // download ends the next call finds the file.
            request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            // The receiver compares completion ids against this value; the progress bar stays
            // visible until that completion arrives.
            enqueue = dm.enqueue(request);
        }
        else {
            showDownloadEx(title, fullpath);
        }
    }
}
