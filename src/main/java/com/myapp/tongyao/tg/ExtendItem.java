/*
 * Gson fills the private fields by name and there are no setters, so each field name must match
 * its JSON key.
 */
package com.myapp.tongyao.tg;

/**
 * One promoted app of the home screen, as Gson reads it from the promo list.
 */
public class ExtendItem {
    private String appName;
    private String appPackageName;
    private String imageUrl;

    public String getAppName() {
        return appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
