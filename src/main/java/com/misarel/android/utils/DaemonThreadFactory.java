package com.misarel.android.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so that work still queued on them never keeps the process alive.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final ThreadFactory base = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = base.newThread(r);
        thread.setDaemon(true);
        return thread;
    }
}
