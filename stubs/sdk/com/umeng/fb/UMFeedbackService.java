// Stand-in for the Umeng feedback SDK, which can't be had here: it logs each call and shows nothing.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
    public static void enableNewReplyNotification(Context context, NotificationType type) {
        Log.i("stub", "UMFeedbackService.enableNewReplyNotification " + type);
    }

    public static void openUmengFeedbackSDK(Context context) {
        Log.i("stub", "UMFeedbackService.openUmengFeedbackSDK");
    }
}
