/*
 * Downloads an RSS feed and builds an RssFeed from its items by walking the pull parser's events.
 * read opens the stream and configures the parser. parse tracks the item currently being filled
 * and hands each start tag inside it to readField, which copies the element's text into the
 * matching RssItem field. parseDate turns the pubDate text into a Date, or null.
 */
package com.melnobex.com.btsuccess.app.RssReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an RSS 2.0 feed with a pull parser. Only the fields of each item are kept: title, link,
 * pubDate, description and content:encoded. Channel-level elements are skipped.
 */
public class RssReader {

    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    public static RssFeed read(URL url) throws Exception {
        InputStream in = url.openStream();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Without namespaces the parser reports content:encoded under its prefixed name.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            return parse(parser);
        } finally {
            in.close();
        }
    }

    private static RssFeed parse(XmlPullParser parser) throws Exception {
        RssFeed feed = new RssFeed();
        RssItem item = null;
        // item is non-null only between an item's start and end tags. Channel-level title, link
        // and description, before or after the items, are therefore never stored.
        int event = parser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Each item is appended as soon as its tag opens, so the feed keeps document order
                // and an item with no fields still appears.
                if (name.equals("item")) {
                    item = new RssItem();
                    feed.getRssItems().add(item);
                } else if (item != null) {
                    readField(item, name, parser);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                item = null;
            }
            event = parser.next();
        }
        return feed;
    }

    private static void readField(RssItem item, String name, XmlPullParser parser) throws Exception {
        if (name.equals("title")) {
            // nextText leaves the parser on the field's end tag, and the loop's parser.next() then
            // moves past it.
            item.mTitle = parser.nextText().trim();
        } else if (name.equals("link")) {
            item.mLink = parser.nextText().trim();
        } else if (name.equals("pubDate")) {
            item.mPubDate = parseDate(parser.nextText().trim());
        } else if (name.equals("description")) {
            item.mDescription = parser.nextText().trim();
        } else if (name.equals("content:encoded")) {
            item.mEncoded = parser.nextText().trim();
        }
    }

    private static Date parseDate(String text) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Locale.US lets English day and month names parse whatever the device locale is.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
