package com.dratavia.analytics;

import com.dratavia.analytics.util.EventUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The sample app's start under Robolectric (README): not a test, and not run by the plain test
 * command. It does what the host does: opens MainActivity, clicks its text view, pauses it, then
 * prints what the library saved. startThenUpload goes on to the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAppStart {

    @Test
    public void start() throws Exception {
        // Prints the saved records and sends nothing.
        open();
    }

    /**
     * The start, then the report flag is unset and the activity resumes again: the saved records are
     * uploaded to the log server (stubs/LogServer.java, reached through http.proxyHost/http.proxyPort).
     */
    @Test
    public void startThenUpload() throws Exception {
        ActivityController<MainActivity> controller = open();
        // With the flag unset, the resume below uploads the saved records.
        EventUtil.markReport(controller.get(), false);
        controller.resume();
        // Waits for the upload on the agent thread before the run ends.
        AgentQueue.drain();
    }

    private ActivityController<MainActivity> open() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume();
        controller.get().findViewById(R.id.textview).performClick();
        controller.pause();
        AgentQueue.drain();
        EventUtil.print(controller.get());
        return controller;
    }
}
