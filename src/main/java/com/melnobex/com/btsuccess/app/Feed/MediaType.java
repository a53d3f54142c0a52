/*
 * Enumerates three media kinds, audio, video and PDF, plus UNKNOWN.
 */
package com.melnobex.com.btsuccess.app.Feed;

public enum MediaType {
    AUDIO, VIDEO, PDF, UNKNOWN
}
