// Stand-in for the AdMogo ad SDK, which can't be had here: an empty view where the banner would be.
package com.admogo;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class AdMogoLayout extends FrameLayout {
    public AdMogoLayout(Activity activity, String appId, boolean expressMode) {
        super(activity);
        Log.i("stub", "AdMogoLayout " + appId);
    }
}
