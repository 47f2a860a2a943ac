// Stand-in for the Umeng analytics SDK, which can't be had here: it logs each call and sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onError(Context context) {
        Log.i("stub", "MobclickAgent.onError");
    }

    public static void onResume(Context context) {
        Log.i("stub", "MobclickAgent.onResume");
    }

    public static void onPause(Context context) {
        Log.i("stub", "MobclickAgent.onPause");
    }
}
