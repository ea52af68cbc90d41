/*
 * Records finished ad setup tasks and calls the DoneCallback once every registered task is marked
 * done; later notifications are ignored.
 */
package com.bravotra.sdk.video;

import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class VASTTasks {
    DoneCallback cb;
    /**
     * Tasks waited on; each must be added as false in the constructor, so here one GET_DRAWABLES
     * notification completes the set.
     */
    Map<Tasks, Boolean> tasks = new EnumMap<Tasks, Boolean>(Tasks.class);
    boolean done;
    int count = 0;

    public VASTTasks(DoneCallback cb) {
        done = false;
        tasks.put(Tasks.GET_DRAWABLES, false);
        this.cb = cb;
    }

    public synchronized void notifyTaskDone(Tasks task) {
        try {
            Log.d("BravoTraBanner", "init done for " + task.toString());
        } catch (Exception ex) {
        }

        if (done) return;
        tasks.put(task, true);
        boolean allDone = true;
        for (Tasks key : tasks.keySet()) {
            // allDone turns false at the first unfinished task and stays false.
            if (allDone && tasks.get(key)) continue;
            allDone = false;
        }

        if (allDone) {
            done = true;
            count = 0;
            cb.onDone();
        }
    }

    public enum Tasks {
        GET_DRAWABLES
    }

    public interface DoneCallback {
        void onDone();
    }


}
