/*
 * A plain holder for a quotation's text and its author, with public fields and no behavior.
 */
package com.melnobex.com.btsuccess.app.Classes;

public class Quote {

    public String author;
    public String content;
}
