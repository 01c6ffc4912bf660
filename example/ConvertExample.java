/*
 * Converts the file named by the first argument into the file named by the second, with the target
 * format taken from the second name's extension, using an engine that drives soffice. The engine
 * is configured and started before the ticket is queued. main then waits up to two minutes on the
 * ticket, prints its id and status, and stops the engine.
 */
import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileConversionTicket.TargetFileType;
import org.evdevia.ooo.engine.OOoFileTicket;
import org.evdevia.ooo.engine.impl.OOoFileEngineImpl;
import org.evdevia.util.aop.FileDeleter;

/**
 * Converts one document: java -cp target/classes:$(cat target/classpath.txt) example/ConvertExample.java SOURCE TARGET
 */
public class ConvertExample {

    public static void main( String[] args) throws Exception {
        OOoFileEngineImpl engine = new OOoFileEngineImpl();
        engine.setOooExecutable("/usr/bin/soffice");
        engine.setFileDeleter(new FileDeleter());
        engine.start();

        String target = args[1];
        OOoFileConversionTicket ticket = new OOoFileConversionTicket();
        ticket.setOooFileName(args[0]);
        ticket.setTargetFileName(target);
        // The extension is the text after the last dot, so "out.docx" gives "docx". A name with no
        // dot makes lastIndexOf return -1, so the whole name is used.
        ticket.setTargetFileType(TargetFileType.fromExtension(target.substring(target.lastIndexOf('.') + 1)));
        // Both files stay when the engine stops and cleans up its closed tickets.
        ticket.setKeepOOoFile(true);
        ticket.setKeepTargetFile(true);

        String id = engine.queueTicket(ticket);
        OOoFileTicket.TicketStatus status = engine.getTicket(id).getStatusAndWaitForCompletion(120000);
        System.out.println(id + " " + status);
        engine.stop();
    }
}
