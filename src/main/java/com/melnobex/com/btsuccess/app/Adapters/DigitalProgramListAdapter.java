/*
 * Backs a list of digital programs in which each row shows the product's name and an image loaded
 * by Picasso. A bare file name is resolved under the shop's product image folder, and only URLs
 * ending in a known image extension are loaded. No holder is kept, so the child views are looked
 * up on each bind.
 */
package com.melnobex.com.btsuccess.app.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Classes.DigitalProduct;
import com.melnobex.com.btsuccess.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DigitalProgramListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<DigitalProduct> mDigitalProducts;

    public DigitalProgramListAdapter(Context c, ArrayList<DigitalProduct> digitalProgramItems) {
        mContext = c;
        mDigitalProducts = digitalProgramItems;
    }

    public int getCount() {
        return mDigitalProducts.size();
    }

    public Object getItem(int position) {
        return mDigitalProducts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txtTitle;
        ImageView imgProgram;
        DigitalProduct dp;
        String url;


        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.digital_program_list_item, parent, false);
        }

        txtTitle = (TextView)convertView.findViewById(R.id.txtProgramTitle);
        imgProgram = (ImageView)convertView.findViewById(R.id.imgProgramImage);

        dp = mDigitalProducts.get(position);
        url = dp.getImageUrl();

        txtTitle.setText(dp.getName());

        if(url != null && !url.startsWith("http")) {
            url = "http://www.shop.example/images/products/originals/" + url;
        }

        // Prefixing leaves the ending unchanged, so the extension check passes or fails exactly as
        // it would have on the raw value. For example, "logo.jpeg" fails and leaves the row blank.
        if(url != null && isImageUrl(url)) {
            Picasso.with(mContext).load(url).into(imgProgram);
        }
        else {
            // A reused row drops the image of the product it showed before, and any load of it.
            Picasso.with(mContext).cancelRequest(imgProgram);
            imgProgram.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * The suffix test is case-sensitive, so "photo.JPG" is not treated as an image.
     */
    private Boolean isImageUrl(String url) {
        return (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif"));
    }
}
