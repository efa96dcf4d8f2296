/*
 * Runs posted tasks one at a time on a single named HandlerThread, started in the constructor and
 * started again whenever post finds it dead or its handler refuses the task.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundWorker {

    private final String threadName;
    private Handler handler;
    private HandlerThread thread;

    public BackgroundWorker(String name) {
        threadName = name;
        startThread();
    }

    private void startThread() {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void quit() {
        // From API 18, quitSafely lets messages already due finish first; older devices use quit,
        // which drops pending ones.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }

    public void post(Runnable runnable) {
        if (!thread.isAlive()) {
            Logger.error("HandlerThread of '%s' was dead. recreating.", threadName);
            startThread();
        }

        // A thread that is quitting but still alive refuses the task, which then goes to a new one.
        if (!handler.post(runnable)) {
            startThread();
            handler.post(runnable);
        }
    }
}
