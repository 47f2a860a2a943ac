// Stand-in for the Umeng app-exchange SDK, which can't be had here: it logs the call and shows
// no exchange view.
package com.umeng.newxp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {
    public ExchangeViewManager(Context context, ExchangeDataService service) {
    }

    public void addView(int type, View anchor, Drawable... drawables) {
        Log.i("stub", "ExchangeViewManager.addView " + type);
    }
}
