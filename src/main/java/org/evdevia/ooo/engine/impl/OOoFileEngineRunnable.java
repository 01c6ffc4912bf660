/*
 * Runs one worker loop that takes tickets from its own first-in first-out queue, works them one at
 * a time through its own processor, and keeps finished tickets in a time-ordered cache until they
 * are old enough for file cleanup. Other threads call queueTicket and requestStop while run owns
 * the loop; both sides meet on this object's monitor, and wait and notify wake the worker. On
 * exit, run empties the cache and disconnects the processor.
 */
package org.evdevia.ooo.engine.impl;

import java.util.Vector;

import org.evdevia.ooo.engine.OOoFileTicket;
import org.evdevia.ooo.engine.OOoFileTicketProcessor;
import org.evdevia.ooo.engine.OOoFileTicketVisitor;
import org.evdevia.util.aop.IFileDeleter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine to handle file-form2pdf-tickets.
 * 
 */
public class OOoFileEngineRunnable implements Runnable {

    private final static Logger log = LoggerFactory.getLogger(OOoFileEngineRunnable.class);
    private OOoFileTicketProcessor oooFileTicketProcessor;

    private long keepClosedTicketsMillis;
    private long waitMillis;

    private boolean stopping = false;
    private Vector<OOoFileTicket> openTickets = null;
    private Vector<OOoFileTicket> closedTickets = null;
    private OOoFileTicket ticketInWork;

    private OOoFileTicketVisitor enqueueVisitor;
    private OOoFileTicketVisitor cleanupVisitor;

    public OOoFileEngineRunnable( long keepClosedTicketsMillis, long waitMillis, String oooExecutable,
            IFileDeleter fileDeleter) {
        this(null, keepClosedTicketsMillis, waitMillis, oooExecutable, fileDeleter);
    }

    /**
     * Each runnable builds its own processor and visitors, so slots share no connection or queue
     * state.
     */
    public OOoFileEngineRunnable( String defaultProfile, long keepClosedTicketsMillis,
            long waitMillis, String oooExecutable, IFileDeleter fileDeleter) {
        openTickets = new Vector<OOoFileTicket>();
        closedTickets = new Vector<OOoFileTicket>();
        stopping = false;
        this.keepClosedTicketsMillis = keepClosedTicketsMillis;
        this.waitMillis = waitMillis;
        this.oooFileTicketProcessor = new OOoFileTicketProcessorImpl(defaultProfile, oooExecutable,
                fileDeleter);
        this.enqueueVisitor = new OOoFileTicketEnqueueVisitor();
        this.cleanupVisitor = new OOoFileTicketCleanupVisitor(fileDeleter);
    }

    public void run() {
        try {
            log.info("OOo2PDFEngine.run(): Starting main loop.");
            // The wait returns at once when tickets are queued and otherwise after at most
            // waitMillis, so the cache is trimmed even when no work arrives.
            while (!waitForStopOrTicket(waitMillis)) {
                log.debug("OOo2PDFEngine.run(): Searching for ticket to work.");
                OOoFileTicket ticket = getOpenTicket();
                if (ticket != null) {
                    log.debug("OOo2PDFEngine.run(): Ticket " + ticket.getUniqueId() + " to be worked.");

                    // Trying to do our best to capture Exceptions on
                    // work. Otherwise
                    // the complete engine
                    // comes tumbling down ...
                    try {
                        workTicketNow(ticket);
                        log.debug("OOo2PDFEngine.run(): Ticket " + ticket.getUniqueId() + " closed.");
                    } catch (Exception e) {
                        log.error("OOo2PDFEngine.run(): Ticket " + ticket.getUniqueId()
                                + " FAILED with Exception", e);
                    }

                    // Runs even after an exception, so every dequeued ticket gets a close time and
                    // eventually leaves the cache.
                    cacheClosedTicket(ticket);
                }
                // Reduce cache
                cleanCache(keepClosedTicketsMillis);
            }
            log.info("OOo2PDFEngine.run(): Exiting main loop.");
            // With a limit of zero every cached ticket counts as expired, so CLOSEDOK files are
            // cleaned before the thread ends; tickets still in the open queue are left as they
            // are.
            cleanCache(0);

        } finally {
            try {
                oooFileTicketProcessor.disconnect();
            } catch (Exception e) {
                log.error("Problem disconnecting oooFileTicketProcessor", e);
            }
        }
    }

    /**
     * Marks the ticket PENDING and lets the processor work it, expecting the processor to set
     * CLOSEDOK or FAILED. A ticket still PENDING after an attempt causes a disconnect and one more
     * try. Trace: attempt 1 stays PENDING, disconnect, ntry is 1, so the loop repeats; attempt 2
     * stays PENDING, disconnect, ntry is 2, so the status becomes FAILED and the loop exits. Any
     * Throwable from the processor, or a failing disconnect, sets FAILED at once.
     */
    private void workTicketNow( OOoFileTicket ticket) {
        if (getTicketInWork() != null) {
            log.error("OOo2PDFEngine.convertToPDFNow(): OOo in use while converting " + ticket);
        }
        setTicketInWork(ticket);
        ticket.setStatus(OOoFileTicket.TicketStatus.PENDING);

        int ntry = 0;
        do {
            ntry++;
            try {
                ticket.accept(oooFileTicketProcessor);
            } catch (Throwable e) {
                log.error("OOo2PDFEngine.convertToPDFNow(): Other Problem converting " + ticket, e);
                ticket.setStatus(OOoFileTicket.TicketStatus.FAILED);
            }

            // Reset status at problem:
            if (ticket.getStatus() == OOoFileTicket.TicketStatus.PENDING) {
                try {
                    oooFileTicketProcessor.disconnect();
                    if (ntry >= 2) {
                        log.error("OOo2PDFEngine.convertToPDFNow(): Setting result of conversion from " + ticket
                                + " to FAILED on second retry to reconnect to OOo.");
                        ticket.setStatus(OOoFileTicket.TicketStatus.FAILED);
                    }
                } catch (Exception e1) {
                    log.error("OOo2PDFEngine.convertToPDFNow(): Problem disconnecting OOo2PDFConverter:", e1);
                    ticket.setStatus(OOoFileTicket.TicketStatus.FAILED);
                }
            }

        } while (ticket.getStatus() == OOoFileTicket.TicketStatus.PENDING);
        setTicketInWork(null);
    }

    /**
     * Returns true only when a stop was requested, and returns at once while tickets are queued,
     * which is why queueTicket needs to notify only when the queue was empty. wait releases the
     * monitor so that queueTicket and requestStop can get in; the caller loops, so an early
     * wake-up does no harm.
     */
    private synchronized boolean waitForStopOrTicket( long timeout) {
        if (isStopping()) {
            return true;
        }
        if (openTickets.size() > 0) {
            return isStopping();
        }
        try {
            wait(timeout);
        } catch (InterruptedException e) {
            log.info("OOo2PDFEngine.waitForStop() has been interrupted.");
        }
        return isStopping();
    }

    /**
     * notify is enough, because only the thread running this runnable waits on its monitor.
     */
    public synchronized void requestStop() {
        log.info("OOo2PDFEngine.requestStop() called");
        setStopping(true);
        notify();
    }

    /**
     * Tickets are still queued while stopping, but getOpenTicket then hands out none, so they are
     * not worked. Only tickets the enqueue visitor leaves OPEN enter the queue; a conversion
     * closed at once never reaches the closed cache, so this worker never cleans its files.
     */
    public synchronized String queueTicket( OOoFileTicket ticket) {
        log.debug("OOo2PDFEngine.queueTicket() called");

        // Report tickets queued while in stopping mode
        if (isStopping()) {
            log.error("OOo2PDFEngine.queueTicket(): stopping ...");
        }

        if (ticket == null) {
            log.error("OOo2PDFEngine.queueTicket(): ticket==null.");
            throw new RuntimeException("OOo2PDFEngine.queueTicket(): ticket==null");
        }

        ticket.accept(enqueueVisitor);
        int oldQueueSize = openTickets.size();

        if (ticket.getStatus() == OOoFileTicket.TicketStatus.OPEN) {
            openTickets.add(ticket);
            if (oldQueueSize == 0) {
                log.debug("OOo2PDFEngine.queueTicket(): waking up thread");
                notify();
            }
        }

        return ticket.getUniqueId();
    }

    private synchronized OOoFileTicket getTicketInWork() {
        return ticketInWork;
    }

    private synchronized void setTicketInWork( OOoFileTicket ticketInWork) {
        this.ticketInWork = ticketInWork;
    }

    /**
     * Takes the oldest ticket, so tickets run in the order they were queued; returns null once
     * stopping, even if tickets remain.
     */
    private synchronized OOoFileTicket getOpenTicket() {
        log.debug("OOo2PDFEngine.getTicket() called");
        if (isStopping()) {
            return null;
        }
        if (openTickets.size() > 0) {
            OOoFileTicket ticket = openTickets.elementAt(0);
            openTickets.removeElementAt(0);
            log.debug("OOo2PDFEngine.getTicket(): returning ticket");
            return ticket;
        }
        log.debug("OOo2PDFEngine.getTicket(): returning null");
        return null;
    }

    private synchronized void cacheClosedTicket( OOoFileTicket ticket) {
        log.debug("OOo2PDFEngine.cacheClosedTicket() called");
        if (ticket == null) {
            log.error("OOo2PDFEngine.cacheClosedTicket(): ticket==null.");
            throw new RuntimeException("OOo2PDFEngine.cacheClosedTicket(): ticket==null");
        }
        // Tickets are appended in closing order, so closedTickets stays sorted by closedAtMillis,
        // and cleanCache relies on this to stop at the first young ticket.
        ticket.setClosedAtMillis(System.currentTimeMillis());
        closedTickets.add(ticket);
    }

    /**
     * Removes expired tickets from the head of the cache until it finds one younger than the
     * limit. It is not synchronized: only run calls it, run is the only caller of
     * cacheClosedTicket, and Vector guards each single call.
     */
    private void cleanCache( long keepClosedTicketsMillis) {
        long now = System.currentTimeMillis();

        OOoFileTicket ticket;
        if (closedTickets.size() > 0) {
            ticket = closedTickets.elementAt(0);
        } else {
            ticket = null;
        }

        while (ticket != null) {
            // With keepClosedTicketsMillis 60000, a ticket closed at 10000 is removed once now
            // reaches 70000.
            if (now - ticket.getClosedAtMillis() >= keepClosedTicketsMillis) {
                // ticket is too old:
                // remove ticket
                closedTickets.removeElementAt(0);
                // Remove files associated with the ticket unless it failed ...
                if (ticket.getStatus() == OOoFileTicket.TicketStatus.CLOSEDOK) {
                    ticket.setStatus(OOoFileTicket.TicketStatus.GARBAGING);
                    ticket.accept(cleanupVisitor);
                } else {
                    log.info("OOo2PDFEngine.cleanCache(): Keeping files for failed conversion: " + ticket);
                }

                // Get next Ticket if any
                if (closedTickets.size() > 0) {
                    ticket = closedTickets.elementAt(0);
                } else {
                    ticket = null;
                }
            } else {
                // cache is now within the limits:
                // => stop
                ticket = null;
            }
        }
    }

    private synchronized boolean isStopping() {
        return stopping;
    }

    private synchronized void setStopping( boolean stopping) {
        this.stopping = stopping;
    }
}
