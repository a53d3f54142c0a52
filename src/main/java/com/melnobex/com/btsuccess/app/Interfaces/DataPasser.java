/*
 * Callback interface through which one object hands a string to another.
 */
package com.melnobex.com.btsuccess.app.Interfaces;

public interface DataPasser {
    public void onDataPass(String data);
}
