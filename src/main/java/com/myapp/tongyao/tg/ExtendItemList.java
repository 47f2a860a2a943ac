/*
 * Gson sets extendList, and it stays null when the JSON has no extendList key.
 */
package com.myapp.tongyao.tg;

import java.util.List;

/**
 * The promo list: {"extendList":[{"appName":..,"appPackageName":..,"imageUrl":..},..]}.
 */
public class ExtendItemList {
    private List<ExtendItem> extendList;

    public List<ExtendItem> getExtendList() {
        return extendList;
    }
}
