/*
 * Holds a Gson-mapped list of promoted apps and builds a second list that keeps the first app for
 * each icon value, dropping later apps whose icon repeats.
 */
package com.common.android.moregame;

import com.common.android.utils.TLog;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MoreGameBean {
    @SerializedName("btn_img")
    public String btn_img;

    @SerializedName("apps")
    public List<AppsBean> apps = new ArrayList<>();

    private List<AppsBean> filterApps = new ArrayList<>();

    public synchronized void deDuplicatedApps() {
        if (filterApps == null) {
            filterApps = new ArrayList<>();
        }
        // The list is filled only while it is empty, so repeated calls keep the first result even
        // if apps changes later.
        if (filterApps.size() == 0) {
            if (apps != null) {
                for (AppsBean app : apps) {
                    if (!checkItemContained(app)) {
                        filterApps.add(app);
                    }
                }
            }
        }
        TLog.i("MoreGames", "deDuplicatedApps size = " + filterApps.size());
    }

    public List<AppsBean> getDeduplicatedApps() {
        if (filterApps == null) {
            filterApps = new ArrayList<>();
        }
        return filterApps;
    }

    private boolean checkItemContained(AppsBean item) {
        for (AppsBean bean : filterApps) {
            // Apps are matched by icon string; for example, icons a, b, a give a, b.
            if (bean.icon.equals(item.icon)) {
                return true;
            }
        }
        return false;
    }
}
