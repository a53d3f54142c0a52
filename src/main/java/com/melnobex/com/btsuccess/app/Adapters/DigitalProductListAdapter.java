/*
 * Backs a list of digital items in which each row shows the item's name and, where one is given,
 * its image loaded by Picasso. Image values are either full URLs or bare file names that are
 * resolved under the shop's product image folder. Rows are recycled, and a ViewHolder stored as
 * the row's tag travels with each row between calls.
 */
package com.melnobex.com.btsuccess.app.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Classes.DigitalItem;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DigitalProductListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<DigitalItem> mDigitalItems;

    public DigitalProductListAdapter(Context c, ArrayList<DigitalItem> digitalItems) {
        mContext = c;
        mDigitalItems = digitalItems;
    }

    public int getCount() {
        return mDigitalItems.size();
    }

    public Object getItem(int position) {
        return mDigitalItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Fetched before the row is prepared, so an out-of-range position throws before anything
        // is inflated.
        DigitalItem digitalItem = mDigitalItems.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.digital_item_list_item, parent, false);
            holder = new ViewHolder();
        } else {
            // The holder was attached by setTag on an earlier call, so a recycled row always
            // carries one here.
            holder = (ViewHolder)convertView.getTag();
        }

        // The child views are looked up again even for a recycled row, which overwrites the
        // holder's cached references with the same views.
        holder.mTitle = (TextView)convertView.findViewById(R.id.txtItemTitle);
        holder.mImage = (ImageView)convertView.findViewById(R.id.imgItemImage);

        holder.mTitle.setText(digitalItem.getName());

        String url = digitalItem.getImageUrl();
        // A null value and the bare shop address, in any letter case, both count as having no
        // image.
        if (url != null && !url.equalsIgnoreCase("http://www.shop.example")) {
            if (!url.startsWith("http")) {
                url = "http://www.shop.example/images/products/originals/" + url;
            }
            // Picasso ties the request to the image view, so a later load into the same recycled
            // view replaces this one.
            Picasso.with(mContext).load(url).into(holder.mImage);
        } else {
            // A reused row drops the image of the item it showed before, and any load of it.
            Picasso.with(mContext).cancelRequest(holder.mImage);
            holder.mImage.setImageDrawable(null);
        }

        // Without this tag a recycled row would return a null holder at the getTag call, and the
        // next bind would fail.
        convertView.setTag(holder);

        return convertView;
    }

    private Boolean isImageUrl(String url) {
        return (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif"));
    }

    private Boolean isValidMediaFile(String url) {
        return Library.mediaTypeFromUrl(url) != 4;
    }

    /**
     * Per-row cache of the child views, kept as the row's tag so it moves with the row through
     * recycling.
     */
    private class ViewHolder {
        private TextView mTitle;
        private ImageView mImage;
    }

}
