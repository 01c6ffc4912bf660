package org.evdevia.ooo.engine;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Definition of an OOoFileTicket which describes the keys for the conversion.
 * 
 */
public abstract class OOoFileTicket implements Serializable {
    /**
     * Changing this breaks deserialization of tickets serialized under the current layout.
     */
    private static final long serialVersionUID = -2687493466604745374L;
    
    /**
     * CLOSEDOK and FAILED are the final states that wake waiting threads; GARBAGING is set only
     * just before a ticket's files are cleaned up.
     */
    public enum TicketStatus {
        UNKOWN, OPEN, PENDING, CLOSEDOK, FAILED, GARBAGING
    }

    /**
     * This class's own logger, kept apart from any logger a subclass may declare.
     */
    @SuppressWarnings("hiding")
    private static final Logger log = LoggerFactory.getLogger(OOoFileTicket.class);

    protected TicketStatus status;                // Status of this ticket
    protected String uniqueId;                    // Unique Id of this ticket
    private long closedAtMillis = 0L;
    private String oooFileName;
    private boolean keepOOoFile;
    private Integer slotId;
    /**
     * Not final and not transient, yet Process is not Serializable, so serializing a ticket while
     * a process is set fails.
     */
    private Process process;

    /**
     * Method to accept the OOoFileTicketVisitor for this ticket. Will be called before rejecting/enqueuing the ticket.
     */
    public abstract void accept( OOoFileTicketVisitor visitor);

    /**
     * Get the unique-id of this ticket.
     * 
     * @return the unique id.
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Set the unique-id of this ticket. Should be unique.
     * 
     * @param uniqueId
     *            the unique-id to set.
     */
    public void setUniqueId( String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Get the status of this ticket.
     * 
     * @return the status of the ticket or <code>null</code> if none is set.
     */
    public synchronized TicketStatus getStatus() {
        return status;
    }

    /**
     * Get the status of this ticket, waiting for up to timeout milliseconds for the completion of the ticket.
     * 
     * @param timeout
     *            the timeout in milliseconds to wait for the completion of the ticket.
     * @return the status of the ticket or <code>null</code> if none is set.
     */
    public synchronized TicketStatus getStatusAndWaitForCompletion( long timeout) {
        // Waits once only: a spurious wakeup or the timeout returns a status that may still be
        // OPEN or PENDING, so callers must check the result. A timeout of 0 waits until notified.
        if (status == TicketStatus.OPEN || status == TicketStatus.PENDING) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller; the current status is returned.
                Thread.currentThread().interrupt();
                log.warn("Interrupt catched while waiting for the completion of ticket " + getUniqueId(), e);
            }
        }
        return status;
    }

    /**
     * Set the status of this ticket.
     * 
     * @param status
     *            the new status of the ticket.
     */
    public synchronized void setStatus( TicketStatus status) {
        this.status = status;
        // Only the final states notify; moving to OPEN, PENDING or GARBAGING leaves waiters
        // blocked.
        if (status == TicketStatus.CLOSEDOK || status == TicketStatus.FAILED) {
            // Ticket completed
            notifyAll();
        }
    }

    public synchronized void setProcess( Process process) {
        this.process = process;
    }

    public synchronized Process getProcess() {
        return process;
    }

    /**
     * Kills the external process if one is attached; the status is left untouched.
     */
    public synchronized void destroy() {
        if (process != null) {
            process.destroy();
        }
    }

    public Integer getSlotId() {
        return slotId;
    }

    public void setSlotId( Integer slotId) {
        this.slotId = slotId;
    }

    public long getClosedAtMillis() {
        return closedAtMillis;
    }

    public void setClosedAtMillis( long closedAtMillis) {
        this.closedAtMillis = closedAtMillis;
    }

    public boolean isKeepOOoFile() {
        return keepOOoFile;
    }

    public void setKeepOOoFile( boolean keepOOoFile) {
        this.keepOOoFile = keepOOoFile;
    }

    public String getOooFileName() {
        return oooFileName;
    }

    public void setOooFileName( String oooFileName) {
        this.oooFileName = oooFileName;
    }

    /**
     * Is the ticket still open?
     */
    public boolean isOpen() {
        // These checks read the status under the ticket lock through getStatus.
        return getStatus() == TicketStatus.OPEN;
    }

    /**
     * Is the ticket still pending?
     */
    public boolean isPending() {
        return getStatus() == TicketStatus.PENDING;
    }

    /**
     * Is this ticket closed without any error?
     */
    public boolean isClosedOK() {
        return getStatus() == TicketStatus.CLOSEDOK;
    }

    /**
     * Is this ticket closed with failure?
     */
    public boolean isFailed() {
        return getStatus() == TicketStatus.FAILED;
    }

    /**
     * Has this ticket ceased to exist, or is on its way to not exist.
     */
    public boolean isGarbaging() {
        return getStatus() == TicketStatus.GARBAGING;
    }

    @Override
    public abstract String toString();
}
