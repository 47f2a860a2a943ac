// Stand-in for the Umeng app-exchange SDK, which can't be had here: the data source that
// ExchangeViewManager is given; it holds nothing.
package com.umeng.newxp.controller;

public class ExchangeDataService {
}
