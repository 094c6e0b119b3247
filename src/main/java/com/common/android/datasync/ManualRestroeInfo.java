/*
 * Serializable record of a first manual restore time in milliseconds plus a restore count,
 * deciding whether another restore is allowed: yes once over a week has passed since that time,
 * otherwise only below three restores.
 */
package com.common.android.datasync;

import java.io.Serializable;

public class ManualRestroeInfo implements Serializable {
    private long firstrstoretime;//ms
    private int restorecount;

    public ManualRestroeInfo() {
        // -1 makes overOneWeek true, so a fresh record allows a restore whatever the count.
        this.firstrstoretime = -1;
        restorecount = 0;
    }

    public ManualRestroeInfo(long firstrstoretime, int restorecount) {
        this.firstrstoretime = firstrstoretime;
        this.restorecount = restorecount;
    }

    public long getFirstrstoretime() {
        return firstrstoretime;
    }

    public void setFirstrstoretime(long firstrstoretime) {
        this.firstrstoretime = firstrstoretime;
    }

    public int getRestorecount() {
        return restorecount;
    }

    public void setRestorecount(int restorecount) {
        this.restorecount = restorecount;
    }

    public boolean canRestore() {
        if (overOneWeek())
            return true;
        else
            return getRestorecount() >= 3 ? false : true;
    }

    public boolean overOneWeek() {
        // A week is 604,800,000 ms, which fits in int without overflow.
        return System.currentTimeMillis() - getFirstrstoretime() > 7 * 24 * 60 * 60 * 1000;
    }
}
