// Stand-in for the Umeng feedback SDK, which can't be had here: how a new reply would be shown.
package com.umeng.fb;

/**
 * Only AlertDialog is defined here; the Umeng feedback SDK also offers NotificationBar.
 */
public enum NotificationType {
    AlertDialog
}
