/*
 * Shows a title, a cover image and an action button for one media item, and acts on it by file
 * type. Video and audio open their player activities with the url, title and parent bundle. A PDF
 * is downloaded once into the app's external downloads folder and then handed to a chooser of PDF
 * viewers. Each of these three actions first sends an analytics event. newInstance packs every
 * input into the arguments, which onCreateView and onClick read back. The download receiver is
 * built in onCreateView, registered in onResume and unregistered in onStop, and it shares only dm
 * and enqueue with downloadPdf.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.com.btsuccess.app.AudioPlayerActivity;
import com.melnobex.com.btsuccess.app.Classes.AnalyticsApplication;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.R;
import com.melnobex.com.btsuccess.app.VideoPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MediaDialog extends DialogFragment implements View.OnClickListener {
    private ProgressBar mProgress;
    private String mPlayUrl;
    private BroadcastReceiver mPdfReceiver;
    /**
     * Captured in onCreate, so the receiver is registered and unregistered on the same context.
     */
    private Context mContext;
    /**
     * Set only when a download starts. The receiver ignores events while it is null, so opening a
     * PDF that already exists locally never reaches the receiver's query.
     */
    private DownloadManager dm;
    /**
     * Id of the latest download this dialog started. A second download replaces it, so only the
     * newest one is watched.
     */
    private long enqueue;
    private Tracker mTracker;


    /**
     * fileType uses onCreateView's codes. onClick also treats 4 as unplayable and ignores any
     * other value. parent is passed unchanged to the player activities.
     */
    public static MediaDialog newInstance(String title, String url, String imageUrl, int fileType, Bundle parent) {
        MediaDialog fragment = new MediaDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("imageUrl", imageUrl);
        args.putInt("filetype",fileType);
        args.putBundle("parent",parent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext.registerReceiver(mPdfReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog's window provides the container.
        View view = inflater.inflate(R.layout.fragment_media_dialog, null);
        ImageButton imgPlay = (ImageButton) view.findViewById(R.id.dialogPlayButton);
        TextView txtTitle = (TextView) view.findViewById(R.id.dialogTitle);
        Button btnViewMedia = (Button) view.findViewById(R.id.dialogButton);
        mProgress = (ProgressBar) view.findViewById(R.id.dialogProgress);
        ImageView coverImage = (ImageView) view.findViewById(R.id.dialogImage);
        String imageUrl = getArguments().getString("imageUrl");
        mPlayUrl = getArguments().getString("url");
        int fileType = getArguments().getInt("filetype");
        txtTitle.setText(getArguments().getString("title"));

        boolean imageAvailable = false;
        // The cover is loaded from imageUrl only if the value is non-null, non-empty and passes
        // Library.isImageUrl; otherwise the per-type placeholder below is set. For a type outside
        // 1 to 3 with no usable image, the image view keeps what the layout gave it.
        if (imageUrl != null && !imageUrl.equals("") && Library.isImageUrl(imageUrl)) {
            Picasso.with(mContext).load(imageUrl).into(coverImage);
            imageAvailable = true;
        }

        // 1 = video, 2 = audio, 3 = PDF
        switch (fileType) {
            case 1:
                if (!imageAvailable) {
                    coverImage.setImageResource(R.drawable.placeholder_video);
                }
                btnViewMedia.setText(getString(R.string.btn_watch));
                break;
            case 2:
                if (!imageAvailable) {
                    coverImage.setImageResource(R.drawable.placeholder_music);
                }
                btnViewMedia.setText(getString(R.string.btn_listen));
                break;
            case 3:
                if (!imageAvailable) {
                    coverImage.setImageResource(R.drawable.placeholder_pdf);
                }
                btnViewMedia.setText(getString(R.string.btn_read));
                break;
            default:
                break;
        }

        // Any finished download triggers this, but only the end of the download whose id is saved
        // in enqueue is looked up, once downloadPdf has set dm and enqueue. The PDF opens only when
        // that row's status is STATUS_SUCCESSFUL; any other status hides the progress bar and
        // says so.
        mPdfReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("DIALOG","PDF Broadcast Received");
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && dm != null
                        && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0) == enqueue) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    // When the query finds no row, neither branch runs and the progress bar keeps
                    // its current state.
                    if(c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // COLUMN_LOCAL_URI already holds a URI string, so it is parsed here.
                            // downloadPdf instead wraps an existing path with Uri.fromFile.
                            String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            showDownload(i,Uri.parse(fileUri));
                        } else {
                            mProgress.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "Unable to download this file", Toast.LENGTH_SHORT).show();
                        }
                    }
                    c.close();
                }
            }
        };

        // All three views share onClick, so tapping the play icon, the cover or the button does
        // the same thing.
        btnViewMedia.setOnClickListener(this);
        imgPlay.setOnClickListener(this);
        coverImage.setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View v) {
        // The type is read from the arguments again. Video and audio dismiss the dialog before
        // starting the player. The PDF case leaves the dialog open so its progress bar can show
        // the download.
        int fileType = getArguments().getInt("filetype");
        switch (fileType) {
            case 1:
                Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                i.putExtra("url",mPlayUrl);
                i.putExtra("name",getArguments().getString("title"));
                i.putExtra("parent",getArguments().getBundle("parent"));
                AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MediaDialog")
                        .setAction("Button Click")
                        .setLabel("Watch Video")
                        .build());
                dismiss();
                startActivity(i);
                break;
            case 2:
                Intent in = new Intent(getActivity(), AudioPlayerActivity.class);
                in.putExtra("url",mPlayUrl);
                in.putExtra("name",getArguments().getString("title"));
                in.putExtra("parent",getArguments().getBundle("parent"));
                application = (AnalyticsApplication) getActivity().getApplication();
                mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MediaDialog")
                        .setAction("Button Click")
                        .setLabel("Listen to Audio")
                        .build());
                dismiss();
                startActivity(in);
                break;
            case 3:
                Intent intp = new Intent(Intent.ACTION_VIEW);
                application = (AnalyticsApplication) getActivity().getApplication();
                mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MediaDialog")
                        .setAction("Button Click")
                        .setLabel("Read PDF")
                        .build());
                downloadPdf(intp,Uri.parse(mPlayUrl));
                break;
            case 4:
                Toast.makeText(getActivity(), "Unable to play this file", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }


    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature must run before the dialog sets its content. With no window title,
        // the layout's own title view is the only heading.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        mContext.unregisterReceiver(mPdfReceiver);
    }

    // Checks whether the file already exists locally.
    public Boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Hides the progress bar, then opens a chooser for the uri typed as application/pdf.
     * FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user leaves it. If
     * no app can take the chooser intent, only a log line is written.
     */
    public void showDownload(Intent intent, Uri uri) {
        mProgress.setVisibility(View.GONE);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent i = Intent.createChooser(intent, "View PDF");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e("DOWNLOAD", e.getMessage());
        }
    }

    public void downloadPdf(Intent i, Uri uri) {
        // The local name is the last segment of the remote path. A url whose path ends in
        // /docs/guide.pdf is stored as guide.pdf in the same folder the request writes to, so a
        // later click finds it and opens it without downloading again. Two urls that end in the
        // same file name share one local file.
        String fullpath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+uri.getLastPathSegment();
        if (!fileExists(fullpath)) {
            mProgress.setVisibility(View.VISIBLE);
            dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            // enqueue returns at once. mPdfReceiver opens the file later, when a completion
            // broadcast carrying this id arrives.
            enqueue = dm.enqueue(request);
        } else {
            showDownload(i,Uri.fromFile(new File(fullpath)));
        }


    }

}
