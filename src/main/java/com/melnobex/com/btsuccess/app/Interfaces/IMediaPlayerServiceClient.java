/*
 * Client callbacks for player setup; the media player service calls the success and error
 * callbacks.
 */
package com.melnobex.com.btsuccess.app.Interfaces;

public interface IMediaPlayerServiceClient {
	public void onInitializePlayerStart(String titleIn);
	public void onInitializePlayerSuccess();
	public void onError();
}
