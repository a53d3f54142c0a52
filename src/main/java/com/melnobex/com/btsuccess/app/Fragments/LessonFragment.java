/*
 * Shows one lesson or download taken from the arguments bundle: its title, an optional image, and
 * a button whose label and icon depend on the media type of the chosen URL. onCreateView picks the
 * URL and sets mFileType. onClick then opens video with a view intent, audio in
 * AudioPlayerActivity, or a PDF through downloadPdf. A PDF already in the app's external Downloads
 * folder opens at once; otherwise DownloadManager fetches it, and the receiver built in
 * onCreateView opens it when that download completes. The receiver is registered in onResume and
 * unregistered in onStop, and mPlayIntent must be set before showDownload runs.
 */
package com.melnobex.com.btsuccess.app.Fragments;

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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.com.btsuccess.app.AudioPlayerActivity;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.R;
import com.melnobex.com.btsuccess.app.Services.MediaPlayerService;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;

public class LessonFragment extends Fragment implements View.OnClickListener {

  /**
   * URL the button opens; a URL on the media host is replaced by the result of Library.AmazonS3Url
   * for its object name.
   */
  private String mMediaUrl;
  /**
   * Media type code, 1 to 4, chosen in onCreateView; it stays 0 when the bundle is missing or the
   * type is none of these, and then onClick does nothing.
   */
  private int mFileType;
  private Bundle mBundle;
  private DownloadManager dm;
  private BroadcastReceiver mPdfReceiver;
  /**
   * Intent filled by showDownload; onClick creates it as ACTION_VIEW for PDFs before downloadPdf,
   * so both the on-disk path and the receiver have an intent to complete.
   */
  private Intent mPlayIntent;
  /**
   * Id returned by DownloadManager.enqueue for the latest PDF request; the receiver matches
   * completion broadcasts against it.
   */
  private long enqueue;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the receiver, download id and media URL across configuration
    // changes.
    setRetainInstance(true);
    getActivity().getActionBar().setDisplayShowTitleEnabled(false);

    // Null arguments leave the view with no title, no image and no click handler.
    mBundle = getArguments();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The download-complete broadcast is system-wide, so it has to be registered on the activity
    if (mPdfReceiver != null) {
      getActivity().registerReceiver(mPdfReceiver,
          new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_lesson, container, false);
    ImageView lessonImage = (ImageView) view.findViewById(R.id.lessonImage);
    TextView lessonTitle = (TextView) view.findViewById(R.id.txtLessonTitle);
    TextView mediaText = (TextView) view.findViewById(R.id.mediaText);
    ImageView mediaIcon = (ImageView) view.findViewById(R.id.mediaIcon);
    LinearLayout btnPlay = (LinearLayout) view.findViewById(R.id.btnPlayMedia);

    if (mBundle != null) {
      // Set before the type is read, since setOnClickListener makes the view clickable again.
      btnPlay.setOnClickListener(this);
      lessonTitle.setText(mBundle.getString("name"));
      String imageUrl = mBundle.getString("imageUrl");
      int mediaType;

      // If this is a lesson, use its download or its video
      if (mBundle.getBoolean("isLesson")) {
        // For lessons the isDownload flag chooses between the downloadable file and the video URL.
        if (mBundle.getBoolean("isDownload")) {
          mMediaUrl = mBundle.getString("downloadUrl");
          mediaType = Library.mediaTypeFromUrl(mMediaUrl);

        } else {
          mMediaUrl = mBundle.getString("videoUrl");
          mediaType = Library.mediaTypeFromUrl(mMediaUrl);
        }

      }
      // If this is a download, get its download
      else {
        mMediaUrl = mBundle.getString("downloadUrl");
        mediaType = Library.mediaTypeFromUrl(mMediaUrl);
      }

      if (mMediaUrl != null && mMediaUrl.contains("media.learning-host.example")) {
        // lastIndexOf gives the start of ".example/", and adding its 9 characters skips past it,
        // so a URL ending in ".example/course/a.mp3" yields the object name "course/a.mp3".
        String objectName = mMediaUrl.substring(mMediaUrl.lastIndexOf(".example/") + 9);
        mMediaUrl = Library.AmazonS3Url(objectName);
      }

      // The type was computed before the host rewrite, so the rewrite never changes the button
      // label or icon.
      switch (mediaType) {
        case 1:
          mFileType = 1;
          mediaText.setText(R.string.btn_watch);
          mediaIcon.setImageResource(R.drawable.ic_playicon);
          break;

        case 2:
          mFileType = 2;
          mediaText.setText(R.string.btn_listen);
          mediaIcon.setImageResource(R.drawable.ic_audioicon);
          break;

        case 3:
          mFileType = 3;
          mediaText.setText(R.string.btn_read);
          mediaIcon.setImageResource(R.drawable.ic_readicon);
          break;

        // Cannot be played
        case 4:
          mFileType = 4;
          btnPlay.setClickable(false);
          Toast.makeText(getActivity(), R.string.msg_file_unplayable, Toast.LENGTH_SHORT).show();
          break;
      }

      if (imageUrl != null) {
        if (Library.isImageUrl(imageUrl)) {
          // Relative image names get the fixed originals path prefixed; URLs that
          // Library.isImageUrl rejects leave the layout's default picture.
          if (!imageUrl.startsWith("http"))
            imageUrl = "http://www.learning-host.example/images/products/originals/" + imageUrl;

          UrlImageViewHelper.setUrlDrawable(lessonImage, imageUrl);
        }
      }

      mPdfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && dm != null
              && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == enqueue) {

            DownloadManager.Query query = new DownloadManager.Query();
            // The receiver hears every completed download on the device; only the last download
            // this fragment enqueued gets here, and nothing before one was enqueued.
            query.setFilterById(enqueue);
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
              int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
              if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                // COLUMN_LOCAL_URI is the file the request saved, so it goes through the same
                // viewer path used for PDFs already on disk.
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                showDownload(mPlayIntent, Uri.parse(uriString));
              }
            }
            c.close();
          }
        }
      };
    }

    return view;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unregisters only a receiver that onCreateView built, matching the registration done in
    // onResume.
    if (mPdfReceiver != null) {
      getActivity().unregisterReceiver(mPdfReceiver);
    }

  }

  @Override
  public void onClick(View v) {
    Uri mediaUri = Uri.parse(mMediaUrl);
    switch (mFileType) {
      case 1:
        mPlayIntent = new Intent(Intent.ACTION_VIEW);
        mPlayIntent.setData(mediaUri);
        mPlayIntent.putExtra("filetype", mFileType);
        startActivity(mPlayIntent);
        break;

      case 2:
        mPlayIntent = new Intent(getActivity(), AudioPlayerActivity.class);
        mPlayIntent.putExtra("url", mMediaUrl);
        mPlayIntent.putExtra("imageUrl", mBundle.getString("imageUrl"));
        mPlayIntent.putExtra("name", mBundle.getString("name"));
        // The audio player gets the raw imageUrl from the bundle, not the prefixed URL built for
        // the header image.
        mPlayIntent.putExtra("notification", false);
        startActivity(mPlayIntent);
        break;

      case 3:
        // Created here because showDownload fills it with the PDF URI and type, either right away
        // or later from the receiver.
        mPlayIntent = new Intent(Intent.ACTION_VIEW);
        downloadPdf(mediaUri);
        break;
    }
  }

  public void downloadPdf(Uri pdfUri) {

    // For a URI ending in "docs/guide.pdf" the path is the app's external Downloads folder plus
    // "/guide.pdf". That is the same name the download request saves under, so a finished download
    // is found on the next click.
    String fullPath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        + "/" + pdfUri.getLastPathSegment();

    if(!fileExists(fullPath)) {
      dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Request request = new DownloadManager.Request(pdfUri);

      request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS,
          pdfUri.getLastPathSegment());

      // The PDF opens later, in the receiver, once this id completes with a successful status.
      enqueue = dm.enqueue(request);
    } else {
      showDownload(mPlayIntent, Uri.fromFile(new File(fullPath)));
    }
  }

  public Boolean fileExists(String fullPath) {
    File pdf = new File(fullPath);
    return pdf.exists();
  }

  public void showDownload(Intent intent, Uri mediaUri) {
    intent.setDataAndType(mediaUri, "application/pdf");
    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    // The chooser lets the user pick a PDF app; when no app can handle it, the failure is only
    // logged.
    Intent startIntent = Intent.createChooser(intent, "View PDF");
    try {
      startActivity(startIntent);
    } catch (ActivityNotFoundException e) {
      Log.e("DOWNLOAD", e.getMessage());
    }
  }

  public void stopAudioService() {
    new Intent(getActivity(), MediaPlayerService.class);
  }
}
