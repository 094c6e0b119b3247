/*
 * Watches the main thread for ANRs and sends them to Firebase Crashlytics, driven through the
 * callbacks that initReporter installs on BaseApplication. Through those callbacks the application
 * reads the init state, starts the watchdog with OnInitReporterSDKs, later decides whether ANRs
 * are reported, and can stop the watchdog. ANRs seen before that decision are cached. Once
 * reporting is allowed, they are sent together as one exception whose stack joins all cached
 * traces.
 */
package com.common.android.base;

import android.app.Application;

import com.common.android.base.application.BaseApplication;
import com.common.android.utils.TLog;
import com.didiglobal.booster.instrument.ShadowThread;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MkAnrReporter {
    private static final String TAG = "MkAnrReporter";
    private static MkAnrReporter instance = null;
    private boolean bInited = false;
    /**
     * Holds an InitState ordinal so the application side can read it as an int; OnInitReporterSDKs
     * moves it from NOT_INITIALIZED through INITIALIZING to INITIALIZED.
     */
    private int mInitializeState = InitState.NOT_INITIALIZED.ordinal();
    private ANRWatchDog mAnrWatchDog;
    /**
     * ANRs detected before reporting was decided, kept until they are reported or the watchdog
     * shuts down.
     */
    private CopyOnWriteArrayList<ANRError> mAnrErrorsList = new CopyOnWriteArrayList<>();
    /**
     * -1 until the application decides, then 1 to report ANRs or 0 to drop them.
     */
    private int mAnrWatchDogRunningState = -1;

    public static MkAnrReporter getInstance() {
        if (instance == null) {
            synchronized (MkAnrReporter.class) {
                if (instance == null) {
                    instance = new MkAnrReporter();
                }
            }
        }
        return instance;
    }


    /**
     * Only registers the callbacks; no watchdog exists until the application calls
     * OnInitReporterSDKs.
     */
    public void initReporter() {

        BaseApplication.setReporterListener(new BaseApplication.ReporterListener() {
            @Override
            public int OnInitState() {
                return mInitializeState;
            }

            @Override
            public void OnInitReporterSDKs(Application application) {
                mInitializeState = InitState.INITIALIZING.ordinal();
                TLog.d(TAG, "initReporterSDKs: AnrWatchDog & ACRA SDK");
                initAnrWatchDog();
                // Set only after the watchdog thread has been started.
                bInited = true;
                mInitializeState = InitState.INITIALIZED.ordinal();
            }

            @Override
            public void OnKeepRunningAnrWatchDog(boolean keepRunning) {
                mAnrWatchDogRunningState = keepRunning ? 1 : 0;
            }

            @Override
            public void OnReleaseAnrWatchDog() {
                shutdownAnrWatchDog();
            }
        });
    }

    /**
     * Initialize ANRWatchDog
     */
    private void initAnrWatchDog() {
        // The null check stops repeated init calls from starting a second watchdog; after shutdown
        // the field is null again, so a later init starts a fresh one.
        if (mAnrWatchDog == null) {
            mAnrWatchDog = new ANRWatchDog().setIgnoreDebugger(true).setReportMainThreadOnly().setANRListener(error -> {
                // While undecided, each error is cached; size above 5 first holds at the sixth
                // error, which stops the watchdog and clears the cache.
                if (mAnrWatchDogRunningState == -1) {
                    mAnrErrorsList.add(error);
                    if (mAnrErrorsList.size() > 5) { //if more than 5 ANR errors have been cached, shut down the watchdog
                        shutdownAnrWatchDog();
                    }
                } else {
                    // State 0 matches neither branch, so ANRs are neither cached nor reported.
                    if (mAnrWatchDogRunningState == 1) {
                        if (mAnrErrorsList.size() > 0) { //if ANR errors have been cached in mAnrErrorsList, report them all together
                            mAnrErrorsList.add(error);

                            // Example: two cached errors plus the new one give three traces joined
                            // by two separator frames, because no separator follows the last
                            // error.
                            List<StackTraceElement> stackTraceList = new ArrayList<>();
                            final int errorCount = mAnrErrorsList.size();
                            TLog.d(TAG, "ANRWatchDog:mAnrErrorsList.size()==" + errorCount);
                            for (int i = 0; i < errorCount; i++) {
                                ANRError cachedError = mAnrErrorsList.get(i);
                                // An error without a cause adds no frames but still gets a
                                // separator after it.
                                if (cachedError != null && cachedError.getCause() != null) {
                                    stackTraceList.addAll(Arrays.asList(cachedError.getCause().getStackTrace()));
                                }
                                if (i != mAnrErrorsList.size() - 1) {
                                    stackTraceList.add(new StackTraceElement("---", "---", "---", -1));
                                }
                            }

                            final RuntimeException exception = new RuntimeException("SSC Cached ANR Errors");
                            exception.setStackTrace(stackTraceList.toArray(new StackTraceElement[0]));
                            reportException(exception);
                            // Cleared after reporting, so later ANRs take the single-report path
                            // below.
                            mAnrErrorsList.clear();
                        } else {
                            reportException(error.getCause());
                        }
                    }
                }
            });
            // Names the watchdog thread and starts it; the watchdog runs as its own thread.
            ShadowThread.setThreadName(mAnrWatchDog,"\u200bcom.common.android.base.MkAnrReporter").start();
        }
    }

    /**
     * Report an Exception/Error to the backend (FirebaseCrashlytics)
     *
     * @param throwable Exception Throwable
     */
    private void reportException(Throwable throwable) {
        TLog.d(TAG, "reportException...");
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * shutdown ANRWatchDog
     */
    private void shutdownAnrWatchDog() {
        TLog.d(TAG, "releaseAnrWatchDog...");
        if (mAnrWatchDog != null) {
            // Interrupting stops the watchdog thread, clearing the field lets initAnrWatchDog
            // build a new one, and cached errors are dropped unreported.
            mAnrWatchDog.interrupt();
            mAnrWatchDog = null;
            mAnrErrorsList.clear();
        }
    }

    public boolean isInitialized() {
        // True only once OnInitReporterSDKs has completed; shutting down the watchdog does not
        // reset it.
        return bInited;
    }

    public enum InitState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED
    }
}
