/*
 * On startup, this Application subclass initialises the toast helper, the LitePal database and the
 * crash handler, in that order. It also keeps a static list of open activities, with at most one
 * entry per activity class. Entries in that list can be finished by class or all at once.
 */
package com.valnera.crash;

import android.app.Activity;
import android.app.Application;

import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.litepal.LitePal;

public class CrashApplication extends Application {
    private static final CrashApplication instance = new CrashApplication();
    /**
     * The list is static, so it is shared by every CrashApplication object. That includes the
     * eagerly built instance above.
     */
    private static List<Activity> mActivityList = new ArrayList<>();

    public static CrashApplication getApplicationInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);
        LitePal.initialize(this);
        // The crash handler reads LitePal records in init, so LitePal must already be initialised
        // at this point.
        CrashHandler.getInstance().init(this);
    }

    /**
     * An activity whose exact class is already tracked is silently ignored, so a second instance
     * of the same class is never added or finished from here.
     */
    public void addActivity(Activity activity) {
        for (Activity oldActivity : mActivityList) {
            if (oldActivity.getClass().equals(activity.getClass())) {
                return;
            }
        }
        mActivityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        if (mActivityList.contains(activity)) {
            mActivityList.remove(activity);
        }
    }

    /**
     * This matches exact classes only, so subclasses are left alone. The iterator's remove is used
     * so that entries can be dropped while looping. Each match is finished after it is removed.
     */
    public void removeActivity(Class activityClass) {
        Iterator<Activity> iterator = mActivityList.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (activity.getClass().equals(activityClass)) {
                iterator.remove();
                activity.finish();
            }
        }
    }

    /**
     * Every tracked activity is finished first, and then the list is emptied in one step.
     */
    public void clearAllActivity() {
        for (Activity activity : mActivityList) {
            activity.finish();
        }
        mActivityList.clear();
    }

    public int getActivityCount() {
        return mActivityList.size();
    }

    /**
     * Like removeActivity(Class), this compares exact classes, not assignability.
     */
    public boolean isExist(Class activityClass) {
        for (Activity activity : mActivityList) {
            if (activity.getClass().equals(activityClass)) {
                return true;
            }
        }
        return false;
    }
}
