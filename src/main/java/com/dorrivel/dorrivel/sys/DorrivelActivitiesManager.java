/*
 * Keeps one process-wide list of weak references to activities in the order they were added,
 * newest last, and offers operations to add, remove, finish and restart them. The loops that
 * change or scan the list run inside synchronized blocks on one shared lock object. Weak
 * references let activities be collected, but only clear takes out an entry whose referent is
 * gone. Lookups by name compare the class's simple name, so activities of the same class all match
 * that name. Two methods cast entries to DorrivelActivityBase to read its tab and stop-state
 * flags.
 */
package com.dorrivel.dorrivel.sys;

import android.app.Activity;
import android.content.Intent;

import com.dorrivel.dorrivel.DorrivelActivityBase;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.lang.ref.WeakReference;
import java.util.Vector;

/* 封装一个类用来压入，弹出，重置acitivty；管理activity的所有操作 */
public class DorrivelActivitiesManager {
    /* 日志Tag */
    private static String TAG = "DorrivelActivitiesManager";

    /* activity列表,存放WeakReference<Activity>对象 */
    private static Vector<WeakReference<Activity>> mActivities;

    /* 为了保证WixunActivitiesManager类的唯一性 */
    private static DorrivelActivitiesManager mInstance;

    /* 要操作mActivity的对象都需要对mActivity加锁，防止访问混乱 */
    private static Object mLockObject;

    /* 静态代码段，初始化mActivity, mInstance, mLockObject */
    static {

        mActivities = new Vector<WeakReference<Activity>>();

        mInstance = new DorrivelActivitiesManager();

        mLockObject = new Object();
    }

    /* 获得WixunActivitiesManager实例 */
    public static DorrivelActivitiesManager getInstance() {
        DorrivelDebug.Log(TAG, "getInstance");
        if (mInstance == null) {
            mInstance = new DorrivelActivitiesManager();
        }

        return mInstance;
    }

    /* 添加activity, 有则不添加 */
    public boolean add(Activity activity) {
        DorrivelDebug.Log(TAG, "add activity[" + activity + "]");
        if (activity == null) {
            return false;
        }
        // Duplicates are found by calling equals against each live referent. Cleared entries
        // compare unequal and are left in place.
        synchronized (mLockObject) {
            /* 循环判断activity是否重复 */
            for (int i = 0; i < mActivities.size(); i++) {
                /* 如果有重复则返回false */
                if (activity.equals(mActivities.elementAt(i).get())) {
                    DorrivelDebug.Log(TAG, "add activity exist");
                    return false;
                }
            }
            /* 如果没有重复则加入mActivity */
            DorrivelDebug.Log(TAG, "add activity add");
            // Appending at the end makes this activity the newest, so getCurrentActivity returns
            // it.
            mActivities.add(new WeakReference<Activity>(activity));
        }
        return true;
    }

    /* 根据activity删除指定的activity */
    public boolean remove(Activity activity) {
        DorrivelDebug.Log(TAG, "remove activity[" + activity + "]");
        if (activity == null) {
            return false;
        }
        synchronized (mLockObject) {
            // Scans from the newest entry and removes only the first match. The activity itself is
            // not finished.
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                /* 如果activity重复，则从mActivity删除 */
                if (activity.equals(mActivities.elementAt(i).get())) {
                    DorrivelDebug.Log(TAG, "remove activity remove");
                    mActivities.remove(i);
                    return true;
                }
            }
        }
        DorrivelDebug.Log(TAG, "remove not exist");
        /* 没有重复则返回false */
        return false;
    }

    /* 根据activity名字删除指定的activity */
    public boolean remove(String activityName) {
        DorrivelDebug.Log(TAG, "remove activityName[" + activityName + "]");

        if (activityName == null) {
            return false;
        }

        synchronized (mLockObject) {
            Activity activity = null;
            // Walking from newest to oldest means remove(i) shifts only entries already visited.
            // Every activity whose simple name matches is removed and finished, not just the
            // first.
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                activity = mActivities.elementAt(i).get();
                if (activity != null) {
                    String name = activity.getClass().getSimpleName();
                    if (name.equals(activityName)) {
                        DorrivelDebug.Log(TAG, "backToActivity remove name[" + name
                                + "]");
                        mActivities.remove(i);
                        activity.finish();
                    }
                }
            }
        }

        DorrivelDebug.Log(TAG, "remove not exist");

        // This returns false on every path, including after removals, so the result does not tell
        // the caller whether anything matched.
        return false;
    }

    /* 删除所有的activity */
    public void clear() {
        DorrivelDebug.Log(TAG, "clear");
        synchronized (mLockObject) {
            Activity activity = null;
            // Each entry is removed, including cleared references, and each live activity is
            // finished, which leaves the list empty.
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                activity = mActivities.elementAt(i).get();
                mActivities.remove(i);
                if (activity != null) {
                    DorrivelDebug.Log(TAG, "clear activity[" + activity + "]");
                    activity.finish();    
                }
            }
        }
    }

    /* 返回到指定的activity  */
    public void backToActivity(String activityName) {
        DorrivelDebug.Log(TAG, "backToActivity activityName[" + activityName
                + "] size[" + mActivities.size() + "]");
        if (activityName == null) {
            return;
        }
        synchronized (mLockObject) {
            // Example: with Home (a main tab item), A, B and C, and the name A, C and B are
            // finished and removed, the walk stops at A, and Home stays. If no entry matches,
            // every non-tab activity is finished.
            DorrivelActivityBase activity = null;
            // Walks from newest down until the named activity is found; every non-tab activity
            // above it is finished. Entries that are not DorrivelActivityBase make this cast throw.
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                activity = (DorrivelActivityBase) mActivities.elementAt(i).get();
                if (activity != null) {
                    String name = activity.getClass().getSimpleName();
                    if (name.equals(activityName)) {
                        DorrivelDebug.Log(TAG, "backToActivity break name[" + name
                                + "]");
                        break;
                    } else {
                        if (!activity.isMainTabItem()) {
                            DorrivelDebug.Log(TAG, "backToActivity remove[" + name
                                    + "]");
                            mActivities.remove(i);
                            activity.finish();
                        }
                    }
                }
            }
        }
    }

    /* 获得当前activity */
    public Activity getCurrentActivity() {
        Activity activity;
        // Returns the newest entry's referent, which is null if that activity has already been
        // collected.
        synchronized (mLockObject) {
            /* 当前activity为空，返回 */
            if (mActivities.size() == 0) {
                DorrivelDebug.Log(TAG, "getCurrentActivity no activity");
                return null;
            }
            /* 否则返回最后启动的那个 */
            activity = mActivities.elementAt(mActivities.size() - 1).get();
        }
        DorrivelDebug.Log(TAG, "getCurrentActivity activity[" + activity + "]");
        return activity;
    }
    
    /**
     * Returns true when no activity is tracked. Otherwise it scans from newest to oldest and
     * returns false at the first live activity whose stop state is false. An entry that is not a
     * DorrivelActivityBase makes the cast throw ClassCastException.
     */
    public boolean IsBackgroundRun() {
        synchronized (mLockObject) {
            /* 当前activity为空，返回 */
            if (mActivities.size() == 0) {
                DorrivelDebug.Log(TAG, "getCurrentActivity no activity");
                return true;
            }
            DorrivelActivityBase activity = null;
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                activity = (DorrivelActivityBase) mActivities.elementAt(i).get();
                // A cleared entry counts as stopped; the result is true only when every live
                // activity reports stopped.
                if (activity != null && !activity.getActivityStopState()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reports whether any live tracked activity has this simple name, and leaves the list
     * unchanged.
     */
    public boolean haveActivity(String activityName) {
        DorrivelDebug.Log(TAG, "haveActivity activityName[" + activityName
                + "] size[" + mActivities.size() + "]");
        if (activityName == null) {
            return false;
        }
        synchronized (mLockObject) {
            Activity activity = null;
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                activity = mActivities.elementAt(i).get();
                if (activity != null) {
                    String name = activity.getClass().getSimpleName();
                    if (name.equals(activityName)) {
                        DorrivelDebug.Log(TAG, "backToActivity break name[" + name
                                + "]");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /* 重加载activity,只重启最后一个名字不是exceptActivityName的activity */
    public void reload(String exceptActivityName) {
        DorrivelDebug.Log(TAG, "reload exceptActivityName[" + exceptActivityName
                + "] size[" + mActivities.size() + "]");
        if (exceptActivityName == null) {
            return;
        }
        synchronized (mLockObject) {
            Activity activity = null;
            // Example: with Main, Chat and Settings, and exceptActivityName Settings, Chat is
            // finished and started again from its own intent, then the loop stops; Main is
            // untouched.
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                activity = mActivities.elementAt(i).get();
                if (activity != null) {
                    String name = activity.getClass().getSimpleName();
                    if (!name.equals(exceptActivityName)) {
                        // The Intent that started this activity is reused, so the flag added below
                        // is written into that same object.
                        Intent intent = activity.getIntent();
                        // 重启Activity之前取消动画
                        activity.overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        activity.finish();
                        // 完成本Activity的销毁之时, 消除原来的动画效果
                        activity.overridePendingTransition(0, 0);

                        // startActivity is called on the activity that was just finished, and its
                        // list entry is not removed here.
                        activity.startActivity(intent);
                        break;
                    }
                }
            }
        }
    }
}
