/*
 * Tracks which activity is in the foreground and broadcasts resume and stop events to registered
 * listeners. The first addListener call installs one hook. On API level 14 and above, a
 * LifecycleCallback is appended to the Application's private callback list and forwards
 * onActivityResumed and onActivityStopped. On older levels, an IdleCallback is added to the main
 * thread's message queue and reports the result of getForegroundActivity as a resume event each
 * time the thread goes idle. Both hooks read the shared listeners list, and getForegroundActivity
 * and getActivityThread read the platform's internal ActivityThread state through reflection.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.MessageQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ActivityTracker {

    /**
     * Receives EVENT_RESUMED or EVENT_STOPPED with the activity concerned. On the idle-handler
     * path the activity is whatever getForegroundActivity found, which may be null.
     */
    public interface ActivityListener {
        public void onEvent(int eventId, Activity activity);
    }

    public static final int EVENT_RESUMED = 1;
    public static final int EVENT_STOPPED = 2;

    /**
     * First API level whose Application carries activity lifecycle callbacks; below it the
     * idle-handler fallback is used.
     */
    private static final int MIN_LIFECYCLE_API_LEVEL = 14;

    /**
     * Shared by both hooks, which iterate it on each event. addListener keeps it free of null and
     * duplicate entries.
     */
    private ArrayList<ActivityListener> listeners = new ArrayList<ActivityTracker.ActivityListener>();
    /**
     * Set before the hook is attempted and never cleared. A failed registration is therefore not
     * retried, and removing every listener leaves the hook installed.
     */
    private boolean callbacksRegistered = false;
    public static ActivityTracker instance;

    private ActivityTracker() {
    }

    /**
     * Lazily creates the single tracker. The public instance field is null until the first call.
     */
    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }

        return instance;
    }

    private int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Only removes the listener from the list; the installed hook keeps running with no one to
     * notify.
     */
    public void removeListener(ActivityListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void addListener(Application app, ActivityListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);

        // Only the first accepted listener installs a hook; the app argument is ignored on every
        // later call.
        if (callbacksRegistered) {
            return;
        }
        callbacksRegistered = true;

        if (this.getSdkVersion() >= MIN_LIFECYCLE_API_LEVEL) {
            this.registerLifecycleCallbacks(app);
        } else {
            this.registerIdleHandler();
        }
    }

    /**
     * Scans the Application's declared fields for mActivityLifecycleCallbacks and appends a
     * LifecycleCallback to that list directly. Returns right after the add. If the field is absent
     * or reading it throws, the error is logged and no callback is registered.
     */
    private void registerLifecycleCallbacks(Application app) {
        Field[] fields = Application.class.getDeclaredFields();
        for (Field field : fields) {
            // Compares the whole modifier mask, so any field whose modifiers are not exactly
            // public alone, such as private or public final, is made accessible.
            if (field.getModifiers() != Modifier.PUBLIC) {
                field.setAccessible(true);
            }

            if (field.getName().equals("mActivityLifecycleCallbacks")) {
                ArrayList<Application.ActivityLifecycleCallbacks> callbacks;
                try {
                    callbacks = (ArrayList<Application.ActivityLifecycleCallbacks>) field
                            .get(app);
                    callbacks.add(new LifecycleCallback());
                    return;
                } catch (IllegalArgumentException e) {
                    Log2.logErrorThrowable(e);
                } catch (IllegalAccessException e) {
                    Log2.logErrorThrowable(e);
                }
            }
        }
    }

    /**
     * Reaches the main thread's Handler through ActivityThread.mH, then that Handler's mQueue, and
     * attaches an IdleCallback to the queue. A missing class or field is logged and leaves no hook
     * installed.
     */
    private void registerIdleHandler() {
        try {
            Handler handler = null;
            MessageQueue queue = null;

            Class<?> activityThreadClass = Class
                    .forName("android.app.ActivityThread");
            Object currentThread = this.getActivityThread();
            Field mainHandlerField = activityThreadClass
                    .getDeclaredField("mH");

            if (mainHandlerField != null) {
                mainHandlerField.setAccessible(true);
                handler = (Handler) mainHandlerField.get(currentThread);
            }

            if (handler != null) {
                Field queueField = Handler.class.getDeclaredField("mQueue");

                if (queueField != null) {
                    queueField.setAccessible(true);
                    queue = (MessageQueue) queueField.get(handler);
                }
            }

            if (queue != null) {
                queue.addIdleHandler(new IdleCallback());
            }

        } catch (ClassNotFoundException e) {
            Log2.logErrorThrowable(e);
        } catch (IllegalArgumentException e) {
            Log2.logErrorThrowable(e);
        } catch (IllegalAccessException e) {
            Log2.logErrorThrowable(e);
        } catch (SecurityException e) {
            Log2.logErrorThrowable(e);
        } catch (NoSuchFieldException e) {
            Log2.logErrorThrowable(e);
        }
    }

    /**
     * Fallback hook for levels below 14. It cannot observe stops, so it only ever reports
     * EVENT_RESUMED.
     */
    class IdleCallback implements MessageQueue.IdleHandler {

        private IdleCallback() {
        }

        @Override
        public boolean queueIdle() {
            Activity activity = getForegroundActivity();

            Iterator<ActivityListener> iterator = listeners.iterator();

            ActivityListener listener = null;
            while (iterator.hasNext()) {
                listener = iterator.next();
                listener.onEvent(EVENT_RESUMED, activity);
            }

            // Returning true keeps the handler in the queue. It therefore fires on every idle
            // pass, and listeners can see the same activity reported many times.
            return true;
        }

    }

    /**
     * Appended to the Application's callback list on API 14 and above. Only the resume and stop
     * callbacks forward events; the other callbacks do nothing.
     */
    class LifecycleCallback implements Application.ActivityLifecycleCallbacks {

        private LifecycleCallback() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Iterator<ActivityListener> iterator = listeners.iterator();

            ActivityListener listener = null;
            while (iterator.hasNext()) {
                listener = iterator.next();
                listener.onEvent(EVENT_RESUMED, activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            Iterator<ActivityListener> iterator = listeners.iterator();

            ActivityListener listener = null;
            while (iterator.hasNext()) {
                listener = iterator.next();
                listener.onEvent(EVENT_STOPPED, activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    }

    /**
     * Calls the static ActivityThread.currentActivityThread() with no arguments. Any reflective
     * failure is logged and yields null.
     */
    private Object getActivityThread() {
        try {
            Method currentThreadMethod = Class.forName("android.app.ActivityThread")
                    .getMethod("currentActivityThread");
            return currentThreadMethod.invoke(null, null);
        } catch (Exception e) {
            Log2.logErrorThrowable(e);
            return null;
        }
    }

    /**
     * Scans ActivityThread.mActivities and returns the activity of the first record whose paused
     * and stopped flags are both false. Returns null when the map cannot be read, no record class
     * is found, no record qualifies, or a caught reflection step throws. With several running
     * records, the map's iteration order decides which one is returned.
     */
    public Activity getForegroundActivity() {
        HashMap<Object, Object> activities = null;
        Class<?> activityThreadClass = null;
        Activity activity = null;

        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Field field = activityThreadClass
                    .getDeclaredField("mActivities");
            if (field != null) {
                field.setAccessible(true);
                activities = (HashMap<Object, Object>) field.get(this.getActivityThread());
            }

            if (activities == null) {
                return activity;
            }

            Set<Map.Entry<Object, Object>> entries = activities.entrySet();
            Iterator<Map.Entry<Object, Object>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, Object> entry = iterator.next();
                Object activityRecord = entry.getValue();

                Class<?> activityRecordClass = null;
                // The nested record class is looked up by simple name, accepting ActivityRecord or
                // ActivityClientRecord. This search is repeated for every map entry.
                Class<?>[] classes = activityThreadClass.getDeclaredClasses();
                for (Class<?> cls : classes) {
                    if (cls.getSimpleName().equals("ActivityRecord")) {
                        activityRecordClass = cls;
                        break;
                    } else if (cls.getSimpleName().equals(
                            "ActivityClientRecord")) {
                        activityRecordClass = cls;
                        break;
                    }
                }

                // Without a matching nested class the record fields cannot be read, so the whole
                // search ends with null.
                if (activityRecordClass == null) {
                    return null;
                }

                Field pausedField = activityRecordClass
                        .getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = (Boolean) pausedField.get(activityRecord);

                Field stoppedField = activityRecordClass
                        .getDeclaredField("stopped");
                stoppedField.setAccessible(true);
                boolean stopped = (Boolean) stoppedField.get(activityRecord);

                // Example: a record with paused=false and stopped=false is taken and the loop
                // stops. A record with paused=true and stopped=false is skipped.
                if (!paused && !stopped) {
                    Field activityField = activityRecordClass
                            .getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }

        } catch (SecurityException e) {
            Log2.logErrorThrowable(e);
            return activity;
        } catch (NoSuchFieldException e) {
            Log2.logErrorThrowable(e);
            return activity;
        } catch (IllegalArgumentException e) {
            Log2.logErrorThrowable(e);
            return activity;
        } catch (IllegalAccessException e) {
            Log2.logErrorThrowable(e);
            return activity;
        } catch (ClassNotFoundException e) {
            Log2.logErrorThrowable(e);
            return activity;
        }

        return activity;
    }

}
