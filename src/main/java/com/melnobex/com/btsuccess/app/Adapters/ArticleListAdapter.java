/*
 * Backs a list of RSS articles in which each row shows an item's title and how long ago it was
 * published. Rows are inflated only when the list has none to recycle, and their text is rebound
 * from the shared list on every getView call.
 */
package com.melnobex.com.btsuccess.app.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Classes.DateUtils;
import com.melnobex.com.btsuccess.app.R;
import com.melnobex.com.btsuccess.app.RssReader.RssItem;

import java.util.ArrayList;

public class ArticleListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list itself, not a copy, so getCount and getView read whatever it holds at the
     * time of each call.
     */
    private ArrayList<RssItem> mRssItems;

    public ArticleListAdapter(Context c, ArrayList<RssItem> rssItems) {
        mContext = c;
        mRssItems = rssItems;
    }

    public int getCount() {
        return mRssItems.size();
    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    public RssItem getItem(int position){
        return mRssItems.get(position);
    }

    public long getItemId(int position){
        // The position doubles as the id, so an item's id changes if items before it are added or
        // removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        TextView txtTitle;
        TextView txtPubDate;
        RssItem rssItem;

        // A recycled row keeps its child views, so both text views are looked up and overwritten
        // on every call whether or not the row is new.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.article_list_item, parent, false);
        }

        txtTitle = (TextView)convertView.findViewById(R.id.txtRssTitle);
        txtPubDate = (TextView)convertView.findViewById(R.id.txtRssPubDate);
        rssItem = mRssItems.get(position);

        txtTitle.setText(rssItem.getTitle());
        // Relative text such as "3 hours ago" is computed against the current time when the row is
        // bound, so it only refreshes when the row is redrawn.
        txtPubDate.setText(DateUtils.getDateDifference(rssItem.getPubDate()));

        return convertView;
    }
}
