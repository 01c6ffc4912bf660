/*
 * Checks that OOoPrintJobListener.waitForFinish blocks until a final print-job state arrives and
 * then returns that state.
 */
package org.evdevia.ooo.engine.impl;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.star.lang.EventObject;
import com.sun.star.view.PrintJobEvent;
import com.sun.star.view.PrintableState;

public class OOoPrintJobListenerTest {

    @Test
    public void finishingEventReleasesWaitForFinish() {
        OOoPrintJobListener listener = new OOoPrintJobListener();
        // JOB_STARTED is not a final state, so it must not release the wait.
        listener.printJobEvent(new PrintJobEvent(this, PrintableState.JOB_STARTED));
        // Completion comes from another thread 200 ms later, so waitForFinish really blocks first,
        // and the 10000 ms bound keeps a failing test from hanging.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            listener.printJobEvent(new PrintJobEvent(this, PrintableState.JOB_COMPLETED));
        }).start();
        assertEquals(PrintableState.JOB_COMPLETED, listener.waitForFinish(10000));
    }

    @Test
    public void disposingReportsAborted() {
        OOoPrintJobListener listener = new OOoPrintJobListener();
        // A disposed listener with no print event at all still ends the wait, and it reports
        // JOB_ABORTED.
        listener.disposing(new EventObject(this));
        assertEquals(PrintableState.JOB_ABORTED, listener.waitForFinish(10000));
    }
}
