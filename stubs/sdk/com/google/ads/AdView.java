// Stand-in for the Google ads SDK, which can't be had here: an ad view that shows nothing.
package com.google.ads;

import android.util.Log;

/**
 * Unlike this plain object, the Google ads SDK's AdView is a View.
 */
public class AdView {
    public void destroy() {
        Log.i("stub", "AdView.destroy");
    }
}
