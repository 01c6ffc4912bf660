package org.evdevia.ooo.engine;

/**
 * Interface definition for a visitor for OOo-tickets.
 * 
 */
public interface OOoFileTicketVisitor {
    /**
     * Visit an open or closed ticket for an conversion-task.
     */
    public void visit( final OOoFileConversionTicket conversionTicket);

    /**
     * Visit an open or closed ticket for a print-task.
     */
    public void visit( final OOoPrintFileTicket printTicket);
}
