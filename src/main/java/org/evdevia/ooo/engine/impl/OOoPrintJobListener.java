/*
 * Tracks a print job's state from UNO print-job events so another thread can block until an event
 * arrives or a timeout passes. Callbacks write the shared status under this object's monitor and
 * wake waiters.
 */
package org.evdevia.ooo.engine.impl;

import com.sun.star.lang.EventObject;
import com.sun.star.view.PrintJobEvent;
import com.sun.star.view.PrintableState;
import com.sun.star.view.XPrintJobListener;

public class OOoPrintJobListener implements XPrintJobListener{

	private PrintableState status = null;
	
	public synchronized PrintableState waitForFinish(long timeout) {
		// A single wait ends on any change, even another JOB_STARTED, or on timeout, so callers
		// may still get null or JOB_STARTED; a timeout of 0 waits without limit.
		if(status == null || status == PrintableState.JOB_STARTED) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {}
		}
		return status;
	}
	
	public synchronized PrintableState getStatus() {
		return status;
	}
	
	public synchronized void setStatus(PrintableState status) {
		this.status = status;
		notifyAll();
	}
	
	public void printJobEvent(PrintJobEvent printJobEvent) {
		// Unmatched states leave the status unchanged and wake no one.
		if(printJobEvent.State == PrintableState.JOB_COMPLETED) {
			setStatus(PrintableState.JOB_COMPLETED);
		} else if(printJobEvent.State == PrintableState.JOB_ABORTED) {
			setStatus(PrintableState.JOB_ABORTED);
		} else if(printJobEvent.State == PrintableState.JOB_FAILED) {
			setStatus(PrintableState.JOB_FAILED);
		} else if(printJobEvent.State == PrintableState.JOB_SPOOLED) {
			setStatus(PrintableState.JOB_SPOOLED);
		} else if(printJobEvent.State == PrintableState.JOB_SPOOLING_FAILED) {
			setStatus(PrintableState.JOB_SPOOLING_FAILED);
		} else if(printJobEvent.State == PrintableState.JOB_STARTED) {
			setStatus(PrintableState.JOB_STARTED);
		}
	}

	public void disposing(EventObject ev) {
		// Reporting an abort releases waiters instead of leaving them to the timeout.
		setStatus(PrintableState.JOB_ABORTED);
	}

}
