// Stand-in for the Umeng update SDK, which can't be had here: it logs the call and checks nothing.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void update(Context context) {
        Log.i("stub", "UmengUpdateAgent.update");
    }
}
