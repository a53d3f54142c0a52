package com.melnobex.com.btsuccess.app.Classes;

import java.util.ArrayList;

/**
 * One product of the customer's library: a download product or an e-learning course, with its items.
 */
public class DigitalProduct {
    private String name;
    private String imageUrl;
    private ArrayList<DigitalItem> digitalItems;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ArrayList<DigitalItem> getDigitalItems() {
        return this.digitalItems;
    }

    public void setDigitalItems(ArrayList<DigitalItem> digitalItems) {
        this.digitalItems = digitalItems;
    }
}
