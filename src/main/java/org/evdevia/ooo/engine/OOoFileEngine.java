package org.evdevia.ooo.engine;

/**
 * Definition for an OOo-file-engine.
 * 
 */
public interface OOoFileEngine {

    /**
     * Queue a ticket for processing.
     * 
     * @param ticket
     *            the ticket to be worked.
     * @return the ticket-id for the OOoFileTicket.
     */
    public String queueTicket( OOoFileTicket ticket);

    /**
     * Get the OOoFileTicket related to an ticket-id.
     * 
     * @param uniqueTicketID
     *            the ticket-id of the searched ticket.
     * @return the corresponding ticket, or <code>null</code> if none can be found.
     */
    public OOoFileTicket getTicket( String uniqueTicketID);

}
