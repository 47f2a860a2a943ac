package com.myapp.tongyao;

/**
 * Page layout worked out from the screen by HomeActivity and read by the song list pages.
 */
public class TongYaoContext {
    /** Items on one page of the song list. */
    public static int pageItemNum;
    /** Length of the line that an item's label hangs on. */
    public static int lineLength;
}
