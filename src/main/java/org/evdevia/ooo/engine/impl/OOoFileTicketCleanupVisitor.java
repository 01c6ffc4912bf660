/*
 * Deletes a finished ticket's files through the injected deleter: the source file unless
 * keepOOoFile is set and, for conversions, also the target file unless keepTargetFile is set.
 */
package org.evdevia.ooo.engine.impl;

import java.nio.file.Paths;

import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileTicketVisitor;
import org.evdevia.ooo.engine.OOoPrintFileTicket;
import org.evdevia.util.aop.IFileDeleter;

public class OOoFileTicketCleanupVisitor implements OOoFileTicketVisitor {

    private final IFileDeleter fileDeleter;

    public OOoFileTicketCleanupVisitor( IFileDeleter fileDeleter) {
        this.fileDeleter = fileDeleter;
    }

    public void visit( OOoFileConversionTicket ticket) {
        if (!ticket.isKeepOOoFile()) {
            // Paths.get throws NullPointerException on a null name, so each file name to be
            // deleted must be set.
            fileDeleter.deleteFile(Paths.get(ticket.getOooFileName()));
        }

        if (!ticket.isKeepTargetFile()) {
            fileDeleter.deleteFile(Paths.get(ticket.getTargetFileName()));
        }
    }

    public void visit( OOoPrintFileTicket ticket) {
        if (!ticket.isKeepOOoFile()) {
            fileDeleter.deleteFile(Paths.get(ticket.getOooFileName()));
        }
    }
}
