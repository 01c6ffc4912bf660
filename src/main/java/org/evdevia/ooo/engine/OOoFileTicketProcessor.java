package org.evdevia.ooo.engine;

/**
 * Implementing classes of this interface are able to disconnect from an existing, locally or remotely running OOo
 * instance.
 * 
 */
public interface OOoFileTicketProcessor extends OOoFileTicketVisitor {
    /**
     * Called on failure and on shutdown so that the next ticket reconnects afresh.
     */
    public void disconnect();
}
