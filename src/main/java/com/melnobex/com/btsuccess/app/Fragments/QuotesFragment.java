/*
 * Shows one random quote with its author and passes the pair, as "quote - author", to the host
 * activity through DataPasser. The quote list and the current quote are static, so they outlive
 * this fragment's views. onResume either shows the stored quote again, picks one from a filled
 * list, or starts a background parse of the raw XML resource, which then picks one on the UI
 * thread. mQuotes is also the lock that the parser and getQuote share.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Classes.Quote;
import com.melnobex.com.btsuccess.app.Interfaces.DataPasser;
import com.melnobex.com.btsuccess.app.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class QuotesFragment extends Fragment {
    private static final String TAG = "QUOTES_FRAGMENT";
    /**
     * Static, so it is filled once per process and shared by every instance. Only parseXML adds to
     * it.
     */
    private static ArrayList<Quote> mQuotes = new ArrayList<Quote>();
    /**
     * Once both static values are set, every later onResume shows this same quote again instead of
     * picking a new one, and that path does not call passData.
     */
    private static String mQuote;
    private static String mAuthor;
    private TextView mTvQuote;
    private TextView mTvAuthor;
    private Random mRandom;
    private DataPasser dataPasser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRetainInstance keeps this instance when the activity is recreated. onCreateView sets
        // it again, with the same effect.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DataPasser; otherwise this cast throws
        // ClassCastException while attaching.
        dataPasser = (DataPasser) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.fragment_quotes, container, false);
        mTvQuote = (TextView) v.findViewById(R.id.tvQuote);
        mTvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
        mRandom = new Random();
        Log.i(TAG,"create view - quote: "+mQuote);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored quote is reused only when both values are non-null. For example, a quote
        // parsed without an author tag leaves mAuthor null, so the next resume picks again.
        if(mQuote != null && mAuthor != null) {
            mTvQuote.setText(mQuote);
            mTvAuthor.setText(mAuthor);
        } else if (mQuotes.size() > 0) {
            getQuote();
        } else {
            loadQuotes();
        }
        Log.i(TAG,"resume - quote: "+mQuote);
    }

    // Called from onResume
    public synchronized void loadQuotes() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    XmlPullParserFactory pf = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = pf.newPullParser();
                    // The finally block closes the stream whether or not parsing succeeds.
                    InputStream is = getResources().openRawResource(R.raw.quotes);
                    try {
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(is, null);
                        // One parse at a time, and only into an empty list, so a second thread
                        // adds no duplicates; getQuote reads the list under the same lock.
                        synchronized (mQuotes) {
                            if (mQuotes.isEmpty())
                                parseXML(parser);
                        }
                    } finally {
                        is.close();
                    }

                    // Skips the UI update if the fragment was detached while the parse ran, since
                    // getActivity then returns null.
                    if (getActivity() != null && isAdded()) {
                        if (mQuotes != null && mQuotes.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getQuote();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    //launched by loadQuotes
    private void parseXML(XmlPullParser parser) throws Exception {
        // A <quote> start tag begins a Quote, and content or author text is read only inside one.
        // Each closing </quote> appends it to mQuotes, and nothing here clears the list, so
        // loadQuotes parses only into an empty list.
        int eventType = parser.getEventType();
        Quote currentQuote = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName returns null for text and document events, but it is read only in the
            // START_TAG and END_TAG cases, where it is set. nextText moves the parser to the
            // matching end tag, so the next call to next continues after it.
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("quote")) {
                        currentQuote = new Quote();
                    } else if (currentQuote != null) {
                        if (name.equalsIgnoreCase("content")) {
                            currentQuote.content = parser.nextText();
                        } else if (name.equalsIgnoreCase("author")) {
                            currentQuote.author = parser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("quote") && currentQuote != null) {
                        mQuotes.add(currentQuote);
                    }
            }
            eventType = parser.next();
        }
        printQuotes(mQuotes);
    }

    private void printQuotes(ArrayList<Quote> quotes) {
        for (Quote quote : quotes) {
        }
    }

    //called by resume or loadQuotes
    private void getQuote() {
        Quote quote;
        synchronized (mQuotes) {
            // nextInt throws on zero, so both callers reach this only after seeing a non-empty
            // list. With 12 quotes, index runs from 0 to 11.
            int index = mRandom.nextInt(mQuotes.size());
            quote = mQuotes.get(index);
        }
        mQuote = quote.content;
        mAuthor = quote.author;
        mTvQuote.setText(mQuote);
        mTvAuthor.setText(mAuthor);
        String data = mQuote+" - "+mAuthor;
        passData(data);
        Log.i(TAG,"did getQuote() = quote: "+mQuote);
    }

    /**
     * Forwards the text to the activity that onAttach cast to DataPasser.
     */
    private void passData(String data) {
        dataPasser.onDataPass(data);
    }
}
