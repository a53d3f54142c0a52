/*
 * Lists the signed-in customer's digital products and e-learning courses, and opens the chosen one
 * in DigitalProductActivity. onCreate reads the customer id and login flag from shared preferences
 * and, when logged in, starts an APITask. Its onPostExecute hands the "d" object to onDataReady,
 * which appends parsed products to mProducts and binds a fresh adapter. mProducts is the one list
 * shared by parsing, the adapter and the item click handler, so list positions index it directly.
 * Pull to refresh empties the list and fetches again, and onResume rebinds it through mView, which
 * onCreateView sets.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.com.btsuccess.app.Adapters.DigitalProgramListAdapter;
import com.melnobex.com.btsuccess.app.Classes.API;
import com.melnobex.com.btsuccess.app.Classes.DigitalItem;
import com.melnobex.com.btsuccess.app.Classes.DigitalProduct;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.DigitalProductActivity;
import com.melnobex.com.btsuccess.app.Interfaces.OnFeedFinishedListener;
import com.melnobex.com.btsuccess.app.R;
import com.melnobex.com.btsuccess.app.SettingsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class LibraryFragment extends Fragment implements OnFeedFinishedListener {

  private static final String PREFS_NAME = "Prefs";
  private static final String TAG = "LIBRARY";
  /**
   * Kept across configuration changes with the retained instance; only the refresh handler empties
   * it.
   */
  private ArrayList<DigitalProduct> mProducts = new ArrayList<DigitalProduct>();
  private ListView mLibraryItems;
  private ProgressBar mProgress;
  private View mView;
  private PullToRefreshLayout mPullToRefreshLayout;
  private String mCustomerID;
  private boolean mIsLoggedIn;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // A missing id reads as 0 and becomes the string "0", so mCustomerID is never null.
    int customerID = settings.getInt("CustomerID", 0);
    mIsLoggedIn = settings.getBoolean("authenticated", false);
    mCustomerID = String.valueOf(customerID);

    // The fetch starts before any view exists; onDataReady touches mView, mLibraryItems and
    // mProgress, so onCreateView must have run by the time the result arrives.
    if(mProducts != null && mIsLoggedIn && mCustomerID != null) {
      getDigitalProducts(mCustomerID);
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    if(mProducts != null) {
      // Rebinding on each resume shows whatever mProducts holds, including products parsed while
      // the fragment was stopped.
      mLibraryItems = (ListView) mView.findViewById(R.id.listDigitalProducts);
      DigitalProgramListAdapter itemsAdapter = new DigitalProgramListAdapter(getActivity(), mProducts);
      mLibraryItems.setAdapter(itemsAdapter);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.fragment_library, container, false);

    LinearLayout layoutLoggedOut = (LinearLayout) mView.findViewById(R.id.libraryNotLoggedIn);
    Button btnLogInLibrary = (Button) mView.findViewById(R.id.btnLibraryLogin);

    mLibraryItems = (ListView) mView.findViewById(R.id.listDigitalProducts);
    mProgress = (ProgressBar) mView.findViewById(R.id.libraryProgress);
    mPullToRefreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.ptr_layout);

    // Setup the handler to get called back when the user pulls to refresh

    ActionBarPullToRefresh.from(getActivity())
        .allChildrenArePullable()
        .listener(new OnRefreshListener() {
          @Override
          public void onRefreshStarted(View view) {
            // Clear the list and fetch the products again
            mProgress.setVisibility(View.VISIBLE);
            // Parsing appends to mProducts, so without this clear a refresh would duplicate every
            // entry. The bound adapter shows this same list, so it is told of the change.
            mProducts.clear();
            ((DigitalProgramListAdapter) mLibraryItems.getAdapter()).notifyDataSetChanged();
            getDigitalProducts(mCustomerID);
          }
        })
        .setup(mPullToRefreshLayout);

    // Logged-in users see the spinner instead of the sign-in panel until onDataReady hides it;
    // logged-out users keep the panel, and no fetch was started for them.
    if (mIsLoggedIn) {
      layoutLoggedOut.setVisibility(View.GONE);
      mProgress.setVisibility(View.VISIBLE);
    }

    btnLogInLibrary.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Open the SettingsActivity to log in
        Intent i = new Intent(getActivity(), SettingsActivity.class);
        startActivity(i);
      }
    });

    mLibraryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches mProducts because every adapter here is built on that same list.
        DigitalProduct pressedProduct = mProducts.get(position);
        Intent i = new Intent(getActivity(), DigitalProductActivity.class);

        Bundle productBundle = new Bundle();
        productBundle.putString("name", pressedProduct.getName());
        productBundle.putString("imageUrl", pressedProduct.getImageUrl());
        // The item list travels as a Serializable inside the nested bundle put under "product".
        productBundle.putSerializable("items", pressedProduct.getDigitalItems());

        i.putExtra("product", productBundle);
        startActivity(i);
      }
    });

    return mView;
  }

  /*
  Method that receives the result of getDigitalProducts() and parses the
  resulting JSONObject accordingly
   */
  @Override
  public void onDataReady(JSONObject results) {
    JSONArray downloads = null;
    JSONArray lessons = null;

    // A null result stops the spinner and the refresh indicator and says the library could not
    // be loaded.
    if (results != null) {
      // A missing or null "DigitalProducts" leaves downloads null, so "ELearningCourses" is
      // still read.
      try {
        downloads = results.optJSONArray("DigitalProducts");
        // getJSONArray throws when the key is missing; lessons then stays null while any downloads
        // already read are still used.
        lessons = results.getJSONArray("ELearningCourses");

      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Downloads are appended before courses, so products appear in that order.
      if (downloads != null)
        getDigitalDownloads(downloads);

      if (lessons != null)
        getElearningLessons(lessons);

      // A new adapter over mProducts is bound each time, which replaces the one the refresh
      // handler notified.
      DigitalProgramListAdapter itemsAdapter = new DigitalProgramListAdapter(getActivity(), mProducts);
      mLibraryItems.setAdapter(itemsAdapter);

      TextView txtNoItems = (TextView) mView.findViewById(R.id.libraryNoItems);
      if (mProducts.size() < 1)
        txtNoItems.setVisibility(View.VISIBLE);
      else
        txtNoItems.setVisibility(View.GONE);
    } else {
      Toast.makeText(mView.getContext(), "Unable to load your library", Toast.LENGTH_SHORT).show();
    }

    mProgress.setVisibility(View.GONE);
    mPullToRefreshLayout.setRefreshComplete();
  }

  private void getDigitalProducts(String customerID) {
    // The customer id is the only parameter; doInBackground reads it as params[0].
    String[] params = {customerID};

    try {
      APITask task = new APITask();
      task.setOnFeedFinishedListener(this);
      task.execute(params);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("DIGITALPRODUCTS-GET", e.getMessage());
    }

  }

  public void getDigitalDownloads(JSONArray downloads) {
    try {
      // A JSONException on any entry ends the loop, keeping the products added before it and
      // dropping the rest.
      for (int i = 0; i < downloads.length(); i++) {
        JSONObject download = downloads.getJSONObject(i);
        String strName = download.getString("Name");
        String imageUrl = download.getString("ImageSmall");
        JSONArray jsonItems = download.getJSONArray("DigitalDownloads");

        ArrayList<DigitalItem> items = getDownloadItems(jsonItems);

        DigitalProduct product = new DigitalProduct();
        product.setName(strName);
        product.setImageUrl(imageUrl);
        product.setDigitalItems(items);
        mProducts.add(product);

      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Items whose DownloadPath has media type 4 are skipped, so a product can end up with an empty
   * item list.
   */
  public ArrayList<DigitalItem> getDownloadItems(JSONArray jsonItems) {
    ArrayList<DigitalItem> items = new ArrayList<>();

    if (jsonItems != null) {
      try {
        for (int j = 0; j < jsonItems.length(); j++) {
          JSONObject jsonItem = jsonItems.getJSONObject(j);
          DigitalItem newItem = new DigitalItem();
          newItem.setName(jsonItem.getString("Name"));
          newItem.setDownloadUrl(jsonItem.getString("DownloadPath"));
          newItem.setOrdinal(jsonItem.getInt("Ordinal"));
          newItem.setIsLesson(false);

          if (isValidMediaFile(newItem.getDownloadUrl())) {
            items.add(newItem);
          }

        }

      } catch (JSONException e) {
        // On a malformed item, the items parsed before it are still returned.
        e.printStackTrace();
      }
    }

    return items;
  }

  public void getElearningLessons(JSONArray lessons) {
    try {
      for (int i = 0; i < lessons.length(); i++) {
        JSONObject lesson = lessons.getJSONObject(i);
        String strName = lesson.getString("Name");
        String imageUrl = lesson.getString("ThumbnailURL");
        // Each course becomes one product whose items are its lessons.
        JSONArray jsonItems = lesson.getJSONArray("Lessons");

        ArrayList<DigitalItem> items = getELearningItems(jsonItems);

        DigitalProduct product = new DigitalProduct();
        product.setName(strName);
        product.setImageUrl(imageUrl);
        product.setDigitalItems(items);
        mProducts.add(product);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public ArrayList<DigitalItem> getELearningItems(JSONArray jsonItems) {
    ArrayList<DigitalItem> items = new ArrayList<>();

    if (jsonItems != null) {
      try {
        for (int j = 0; j < jsonItems.length(); j++) {
          JSONObject jsonItem = jsonItems.getJSONObject(j);

          DigitalItem newItem = new DigitalItem();
          newItem.setName(jsonItem.getString("Name"));

          newItem.setDownloadUrl(jsonItem.getString("DownloadURL"));
          newItem.setIsLesson(true);
          newItem.setOrdinal(jsonItem.getInt("Ordinal"));
          newItem.setImageUrl(jsonItem.getString("FirstFrameURL"));
          // Every key is required: a missing one throws and drops this lesson and every later one
          // in the course.
          newItem.setIsDownload(jsonItem.getBoolean("IsDownload"));
          newItem.setHdVideoUrl(jsonItem.getString("HDVideoURL"));
          newItem.setVideoUrl(jsonItem.getString("VideoURL"));
          newItem.setWatchedSeconds(jsonItem.getInt("WatchedSeconds"));

          // Make sure the file is valid and can be handled by the app
          if (isValidMediaFile(newItem.getDownloadUrl()) || isValidMediaFile(newItem.getVideoUrl()))
            items.add(newItem);
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return items;
  }

  /**
   * Type 4 is the code LessonFragment treats as unplayable; any other code counts as valid here.
   */
  private Boolean isValidMediaFile(String link) {
    int type = Library.mediaTypeFromUrl(link);
    return type != 4;
  }



  /**
   * As an inner class it is created from the fragment. The listener has to be set before execute,
   * because onPostExecute calls it without a check.
   */
  class APITask extends AsyncTask<String, Void, JSONObject> {
    private OnFeedFinishedListener listener;

    public void setOnFeedFinishedListener(OnFeedFinishedListener listener) {
      this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
      // Runs on a worker thread, so the API call stays off the main thread.
      API api = new API();
      return api.getDigitalItems(params[0]);
    }

    @Override
    protected void onPostExecute(JSONObject results) {
      // Runs on the main thread, so the listener can update views; the payload arrives wrapped
      // under "d". No response, or one without "d", reaches the listener as null.
      try {
        // Grab the "d" key containing most of the digital data
        listener.onDataReady(results == null ? null : results.getJSONObject("d"));
      } catch (JSONException e) {
        e.printStackTrace();
        // A "d" value that is not an object also ends here, so the fragment shows its load-failure
        // message.
        listener.onDataReady(null);
      }
    }
  }

}
