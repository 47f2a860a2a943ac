/*
 * One page of the home pager, showing up to SHOWING_ITEM_NUMBER promoted apps. They are picked
 * from the list Utils.getExtendList returns, using the page index passed in through newInstance.
 * Each item view gets a title, an icon loaded through the activity's ImageLoader, and a click
 * handler that opens the app if it is installed or its store page if not. The fragment must be
 * hosted by HomeActivity, since onCreateView casts the activity to reach its loader.
 */
package com.myapp.tongyao;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.myapp.tongyao.tg.ExtendItem;
import com.myapp.tongyao.tg.ExtendItemList;

import java.util.ArrayList;
import java.util.List;

public class HomeFlashAppFragment extends Fragment implements OnClickListener {

    private static String STRING_INDEX = "index";
    private int appShowingIndex;
    /**
     * Public and static, so HomeActivity uses the same page size when it counts pages.
     */
    public static int SHOWING_ITEM_NUMBER = 4;
    protected ImageButton appBtn;
    protected TextView appText;
    private View v;

    /**
     * The index travels in the arguments bundle, so it is kept when the system recreates the
     * fragment; onCreate falls back to page 0 when no arguments exist.
     */
    static Fragment newInstance(int index) {
        Fragment f = new HomeFlashAppFragment();
        Bundle args = new Bundle();
        args.putInt(STRING_INDEX, index);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appShowingIndex = (getArguments() != null ? getArguments().getInt(
                STRING_INDEX) : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.home_flash_fragment, container, false);
        LinearLayout containerLayout = (LinearLayout) v
                .findViewById(R.id.home_flash_containerLayout);
        final HomeActivity activity = (HomeActivity) getActivity();

        List<ExtendItem> eList = new ArrayList<ExtendItem>();
        final ExtendItemList extendList = Utils.getExtendList(activity);
        ExtendItem firstItem = null;
        if (extendList != null && !extendList.getExtendList().isEmpty()) {
            firstItem = extendList.getExtendList().get(0);
            for (int i = 0; i < SHOWING_ITEM_NUMBER; i++) {
                // Page p covers items p*4 to p*4+3. For page 2 of a 10-item list that is indices 8
                // to 11, but only 8 and 9 exist, so the last page holds two items.
                int index = appShowingIndex * SHOWING_ITEM_NUMBER + i;
                if (index < extendList.getExtendList().size()) {
                    eList.add(extendList.getExtendList().get(index));
                }
            }
        }
        if (eList != null) {
            for (final ExtendItem eItem : eList) {
                HomeFlashAppItemView itemView = new HomeFlashAppItemView(
                        getActivity());
                containerLayout.addView(itemView);
                itemView.setTitle(eItem.getAppName());
                itemView.setImage(activity.getImageLoader(),
                        eItem.getImageUrl());
                // The first item of the whole list gets the new badge, on whatever page it
                // appears; matching is by app name, so any item with that same name is badged too.
                if (firstItem != null
                        && firstItem.getAppName().equals(eItem.getAppName())) {
                    itemView.setNewIconVisible();
                }
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadApp(eItem.getAppPackageName());
                    }
                });
            }

        }
        return v;
    }

    /**
     * Launches the package when it is among the installed packages. Otherwise it opens the
     * package's store details page, and when no installed app can handle that intent, a fixed web
     * page instead.
     */
    private void loadApp(String packageName) {
        final PackageManager pm = getActivity().getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);

        if (pinfo != null) {
            for (PackageInfo pi : pinfo) {
                if (pi.packageName.equals(packageName)) {
                    Intent LaunchIntent = getActivity()
                            .getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(LaunchIntent);

                    // Returns so the store fallback below is skipped once the app has started.
                    return;
                }
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        if (list.isEmpty()) {
            final Uri uri = Uri.parse("http://www.appmaker.example/tongyao");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
