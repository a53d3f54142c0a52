package com.melnobex.com.btsuccess.app.RssReader;

import java.util.ArrayList;

/**
 * The items of a parsed RSS feed, in document order.
 */
public class RssFeed {

    private final ArrayList<RssItem> mRssItems = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return mRssItems;
    }
}
