// Stand-in for okandroid's TaskQueue: queued tasks on background threads, at most N at once.
package com.okandroid.boot.thread;

import java.util.LinkedList;

public class TaskQueue {

    private final int mMaxRunning;
    private final LinkedList<Runnable> mWaitingTasks = new LinkedList<>();
    private int mRunning;

    public TaskQueue(int maxRunning) {
        mMaxRunning = maxRunning;
    }

    public void enqueue(Runnable task) {
        synchronized (mWaitingTasks) {
            mWaitingTasks.add(task);
            if (mRunning >= mMaxRunning) {
                return;
            }
            mRunning++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Runnable next;
                    synchronized (mWaitingTasks) {
                        next = mWaitingTasks.poll();
                        if (next == null) {
                            mRunning--;
                            return;
                        }
                    }
                    try {
                        next.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "TaskQueue").start();
    }

    public int getWaitCount() {
        synchronized (mWaitingTasks) {
            return mWaitingTasks.size();
        }
    }
}
