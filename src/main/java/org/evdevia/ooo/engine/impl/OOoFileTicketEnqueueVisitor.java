/*
 * Sets the status a ticket gets when it is queued: OPEN for print tickets and for most
 * conversions, and CLOSEDOK at once for a conversion whose target name equals its source name,
 * since there is nothing to convert.
 */
package org.evdevia.ooo.engine.impl;

import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileTicket;
import org.evdevia.ooo.engine.OOoFileTicketVisitor;
import org.evdevia.ooo.engine.OOoPrintFileTicket;

public class OOoFileTicketEnqueueVisitor implements OOoFileTicketVisitor {

    public void visit( OOoFileConversionTicket conversionTicket) {
        // The source name must not be null, because equals is called on it.
        boolean noop = conversionTicket.getOooFileName().equals(conversionTicket.getTargetFileName());
        if (noop) {
            conversionTicket.setStatus(OOoFileTicket.TicketStatus.CLOSEDOK);
        } else {
            conversionTicket.setStatus(OOoFileTicket.TicketStatus.OPEN);
        }

    }

    public void visit( OOoPrintFileTicket printTicket) {
        printTicket.setStatus(OOoFileTicket.TicketStatus.OPEN);
    }
}
