package com.melnobex.com.btsuccess.app.RssReader;

import java.util.Date;

/**
 * One article of an RSS feed. RssReader fills the fields; the content is the item's
 * content:encoded HTML, or its description when the item has none.
 */
public class RssItem {

    String mTitle;
    String mLink;
    Date mPubDate;
    String mDescription;
    String mEncoded;

    public String getTitle() {
        return mTitle;
    }

    public String getLink() {
        return mLink;
    }

    /**
     * Null when the item has no pubDate or it is not in RFC 822 form.
     */
    public Date getPubDate() {
        return mPubDate;
    }

    public String getContent() {
        return mEncoded != null ? mEncoded : mDescription;
    }
}
