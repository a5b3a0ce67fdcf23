package com.belvevo.orderingcatalogue.task;

import android.os.AsyncTask;

import java.util.LinkedList;

/**
 * Keeps the executed tasks that are still pending, at most MAX_PENDING_TASKS of them. Adding a
 * task past that cancels the oldest one held, so that work for cards scrolled out of sight
 * does not pile up.
 */
public class LimitedPendingTasksList<T extends AsyncTask> {

    private static final int MAX_PENDING_TASKS = 20;

    private LinkedList<T> mTasks = new LinkedList<T>();

    public void addExecutedTask(T task) {
        mTasks.addLast(task);
        if (mTasks.size() > MAX_PENDING_TASKS) {
            mTasks.removeFirst().cancel(true);
        }
    }

    public void remove(T task) {
        mTasks.remove(task);
    }
}
