/*
 * Posts a marker task to the looper of each thread named DrataviaAgent and waits up to 30 seconds
 * for it to run; a looper runs posted tasks in order, so earlier work is done first.
 */
package com.dratavia.analytics;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the library's background thread ("DrataviaAgent") to run all it has queued.
 */
final class AgentQueue {

    static void drain() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("DrataviaAgent".equals(thread.getName())) {
                CountDownLatch done = new CountDownLatch(1);
                new Handler(((HandlerThread) thread).getLooper()).post(done::countDown);
                assertTrue("DrataviaAgent did not finish its queue", done.await(30, TimeUnit.SECONDS));
            }
        }
    }
}
