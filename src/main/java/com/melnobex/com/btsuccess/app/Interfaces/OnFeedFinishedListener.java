/*
 * Callback that hands a JSONObject to a listener once data is ready.
 */
package com.melnobex.com.btsuccess.app.Interfaces;

import org.json.JSONObject;

public interface OnFeedFinishedListener {
	public void onDataReady(JSONObject data);
}
