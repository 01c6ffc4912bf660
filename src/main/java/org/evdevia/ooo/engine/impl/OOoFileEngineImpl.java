/*
 * Spreads tickets over a fixed number of worker slots, each an OOoFileEngineRunnable on its own
 * thread, and keeps every queued ticket in a map so that it can be looked up later by id. start
 * must run before queueTicket, because it builds the worker list; stop asks each worker to end and
 * then joins their threads through waitForStop. queueTicket gives a ticket an id if it lacks one,
 * records it, and hands it to the slot it names, or to slot 0 otherwise.
 */
package org.evdevia.ooo.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.ooo.engine.OOoFileEngine;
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
public class OOoFileEngineImpl implements OOoFileEngine {
    private final static Logger log = LoggerFactory.getLogger(OOoFileEngineImpl.class);
    private String defaultProfile;
    private String oooExecutable;
    private Integer numberOfSlots;
    private List<OOoFileEngineRunnable> runnables;
    private List<Thread> threads;

    private OOoFileTicketVisitor cleanupVisitor;
    private OOoFileTicketProcessor oooFileTicketProcessor;

    private IFileDeleter fileDeleter;
    private long keepClosedTicketsMillis;
    private long waitMillis;

    public void setDefaultProfile( String defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    public void setOooExecutable( String oooExecutable) {
        this.oooExecutable = oooExecutable;
    }

    public void setNumberOfSlots( Integer numberOfSlots) {
        this.numberOfSlots = numberOfSlots;
    }

    // Map ticket.getUniqueId() -> OOoFileTicket
    private Map<String, OOoFileTicket> tickets = null;

    /**
     * Closed tickets are kept for one minute and idle workers wake every minute, unless the
     * setters change these values before start.
     */
    public OOoFileEngineImpl() {
        tickets = new HashMap<String, OOoFileTicket>();
        this.keepClosedTicketsMillis = 60000; // 1 Minute
        this.waitMillis = 60000; // 1 Minute
    }

    /**
     * The timing and executable settings are copied into each runnable here, so setters called
     * after start do not reach running workers. A null slot count means one worker; a count of
     * zero starts none, and queueTicket then has no slot 0 to fall back on.
     */
    public void start() {
        runnables = new ArrayList<OOoFileEngineRunnable>();
        threads = new ArrayList<Thread>();
        cleanupVisitor = new OOoFileTicketCleanupVisitor(fileDeleter);

        if (numberOfSlots == null) {
            numberOfSlots = 1;
        }

        for (int n = 0; n < numberOfSlots; n++) {
            OOoFileEngineRunnable runnable = new OOoFileEngineRunnable(defaultProfile,
                    keepClosedTicketsMillis, waitMillis, oooExecutable, fileDeleter);
            runnables.add(runnable);
            // Names count from 1 because size is read after the add, so slot 0 runs on
            // OOoFileengine-worker-1.
            Thread thread = new Thread(runnable, "OOoFileengine-worker-" + runnables.size());
            threads.add(thread);
            thread.start();
        }
    }

    /**
     * Blocks until every worker thread has ended; the lists are cleared afterwards, so a second
     * call returns at once.
     */
    public void waitForStop() throws InterruptedException {
        log.info("OOo2PDFEngine.waitForStop() called");

        // Stop threads
        if (threads == null) {
            return;
        }
        for (Thread thread : threads) {
            thread.join();
        }
        threads = null;
        runnables = null;
    }

    /**
     * Needs start to have run, because runnables is built only there and is cleared again by
     * waitForStop.
     */
    public void stop() throws InterruptedException {
        // Stop threads
        for (OOoFileEngineRunnable runnable : runnables) {
            runnable.requestStop();
        }
        waitForStop();
    }

    /**
     * The ticket is stored under its id before it is enqueued, so getTicket finds it even when the
     * enqueue visitor closes it at once and no worker ever sees it. The returned id is the one the
     * runnable reports, which is the ticket's own id.
     */
    public synchronized String queueTicket( OOoFileTicket ticket) {

        if (log.isDebugEnabled()) {
            log.debug("OOo2PDFEngine.queueTicket() called");
        }

        // Assign unique id
        if (ticket.getUniqueId() == null) {
            // Ids look like "OOoFileTicket.<millis>.<n>", where n counts up from 0 until the id is
            // not in the map. queueTicket and getTicket share the engine's lock, so concurrent
            // callers get distinct ids.
            String id = "OOoFileTicket." + System.currentTimeMillis() + ".";
            int count = 0;
            String final_id;
            do {
                final_id = id + count;
                count++;
            } while (tickets.containsKey(final_id));
            ticket.setUniqueId(final_id);
        }
        // A caller-supplied id that is already in the map replaces the earlier ticket stored under
        // it.
        tickets.put(ticket.getUniqueId(), ticket);

        // Enqueue the ticket to the corresponding thread:

        // (1) No slot number specified => default
        if (ticket.getSlotId() == null) {
            return runnables.get(0).queueTicket(ticket);
        }

        Integer slotId = ticket.getSlotId();
        // (2) VALID slot number specified:
        if (slotId != null && slotId >= 0 && slotId < runnables.size()) {
            OOoFileEngineRunnable runnable = runnables.get(ticket.getSlotId());
            return runnable.queueTicket(ticket);
        }

        // (3) INVALID slot number specified =>
        // default
        return runnables.get(0).queueTicket(ticket);
    }

    public synchronized OOoFileTicket getTicket( String uniqueTicketID) {
        return tickets.get(uniqueTicketID);
    }

    public OOoFileTicketVisitor getCleanupVisitor() {
        return cleanupVisitor;
    }

    public void setCleanupVisitor( OOoFileTicketVisitor cleanupVisitor) {
        this.cleanupVisitor = cleanupVisitor;
    }

    public OOoFileTicketProcessor getOooFileTicketProcessor() {
        return oooFileTicketProcessor;
    }

    public void setOooFileTicketProcessor( OOoFileTicketProcessor oooFileTicketProcessor) {
        this.oooFileTicketProcessor = oooFileTicketProcessor;
    }

    public long getKeepClosedTicketsMillis() {
        return keepClosedTicketsMillis;
    }

    public void setKeepClosedTicketsMillis( long keepClosedTicketsMillis) {
        this.keepClosedTicketsMillis = keepClosedTicketsMillis;
    }

    public long getWaitMillis() {
        return waitMillis;
    }

    public void setWaitMillis( long waitMillis) {
        this.waitMillis = waitMillis;
    }

    public void setFileDeleter( IFileDeleter fileDeleter) {
        this.fileDeleter = fileDeleter;
    }
}
