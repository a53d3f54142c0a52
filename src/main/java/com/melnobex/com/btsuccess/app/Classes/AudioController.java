/*
 * A media controller whose hide() does nothing, so once shown its controls stay on screen.
 */
package com.melnobex.com.btsuccess.app.Classes;

import android.content.Context;
import android.widget.MediaController;

public class AudioController extends MediaController {

    public AudioController(Context context) {
        super(context);
    }

    @Override
    public void hide() {
        // do nothing
    }
}
