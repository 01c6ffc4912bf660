package org.evdevia.ooo.engine.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileConversionTicket.TargetFileType;
import org.evdevia.ooo.engine.OOoFileTicket;
import org.evdevia.ooo.engine.OOoFileTicket.TicketStatus;
import org.evdevia.ooo.engine.OOoPrintFileTicket;
import org.evdevia.util.aop.FileDeleter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Works tickets through the engine with the real soffice under /usr/bin and the CUPS queue "PDF"
 * on cups-pdf, which writes to ~/PDF (see README).
 */
public class OOoFileEngineImplTest {
    private static final String SOFFICE = "/usr/bin/soffice";
    private static final long TIMEOUT = 120000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OOoFileEngineImpl start( String oooExecutable, int slots, long keepClosedTicketsMillis) {
        OOoFileEngineImpl engine = new OOoFileEngineImpl();
        engine.setOooExecutable(oooExecutable);
        engine.setNumberOfSlots(slots);
        engine.setKeepClosedTicketsMillis(keepClosedTicketsMillis);
        engine.setWaitMillis(100);
        engine.setFileDeleter(new FileDeleter());
        engine.start();
        return engine;
    }

    private OOoFileConversionTicket ticket( Path source, Path target) {
        OOoFileConversionTicket ticket = new OOoFileConversionTicket();
        ticket.setOooFileName(source.toString());
        ticket.setTargetFileName(target.toString());
        ticket.setTargetFileType(TargetFileType.fromExtension(target.toString().replaceAll(".*\\.", "")));
        return ticket;
    }

    private Path write( String name, String content) throws Exception {
        return Files.write(folder.getRoot().toPath().resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A stand-in for soffice that runs the given shell lines. */
    private String script( String lines) throws Exception {
        Path script = write("office.sh", "#!/bin/sh\n" + lines + "\n");
        script.toFile().setExecutable(true);
        return script.toString();
    }

    private static void await( long millis, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void convertsToEveryTargetTypeAndCleansUpAtStop() throws Exception {
        Path text = write("letter.txt", "Hello engine");
        Path sheet = write("sheet.fods", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
                + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\""
                + " office:mimetype=\"application/vnd.oasis.opendocument.spreadsheet\"><office:body>"
                + "<office:spreadsheet><table:table table:name=\"S\"><table:table-row>"
                + "<table:table-cell office:value-type=\"string\"><text:p>\u00e4,b</text:p></table:table-cell>"
                + "<table:table-cell office:value-type=\"float\" office:value=\"1\"><text:p>1</text:p></table:table-cell>"
                + "</table:table-row></table:table></office:spreadsheet></office:body></office:document>");
        String[][] expected = { { "pdf", "%PDF" }, { "doc", "\u00d0\u00cf\u0011\u00e0" }, { "docx", "PK" },
                { "odt", "PK" }, { "fodt", "<?xml" }, { "xls", "\u00d0\u00cf\u0011\u00e0" }, { "xlsx", "PK" },
                { "ods", "PK" }, { "fods", "<?xml" }, { "csv", "\"\u00e4,b\",1" } };
        OOoFileEngineImpl engine = start(SOFFICE, 2, 60000);
        List<OOoFileConversionTicket> tickets = new ArrayList<OOoFileConversionTicket>();
        for (int n = 0; n < expected.length; n++) {
            OOoFileConversionTicket ticket = ticket(n < 5 ? text : sheet, folder.getRoot().toPath().resolve("out." + expected[n][0]));
            // slots 0, 1 and an invalid one, which goes to slot 0
            ticket.setSlotId(n % 3);
            String id = engine.queueTicket(ticket);
            assertSame(ticket, engine.getTicket(id));
            tickets.add(ticket);
        }
        for (int n = 0; n < expected.length; n++) {
            OOoFileConversionTicket ticket = tickets.get(n);
            assertEquals(ticket.toString(), TicketStatus.CLOSEDOK, ticket.getStatusAndWaitForCompletion(TIMEOUT));
            String content = new String(Files.readAllBytes(Paths.get(ticket.getTargetFileName())), StandardCharsets.ISO_8859_1);
            if (ticket.getTargetFileType() == TargetFileType.CSV) {
                content = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            assertTrue(ticket.toString(), content.startsWith(expected[n][1]));
        }
        engine.stop();
        for (OOoFileConversionTicket ticket : tickets) {
            assertTrue(ticket + " " + ticket.getStatus(), ticket.isGarbaging());
            assertFalse(new File(ticket.getTargetFileName()).exists());
        }
        assertFalse(Files.exists(text) || Files.exists(sheet));
    }

    @Test
    public void cleansUpClosedTicketsOnceTheirTimeHasPassed() throws Exception {
        OOoFileEngineImpl engine = start(SOFFICE, 1, 0);
        OOoFileConversionTicket dropped = ticket(write("a.txt", "a"), folder.getRoot().toPath().resolve("a.pdf"));
        OOoFileConversionTicket kept = ticket(write("b.txt", "b"), folder.getRoot().toPath().resolve("b.pdf"));
        kept.setKeepOOoFile(true);
        kept.setKeepTargetFile(true);
        OOoFileConversionTicket unloadable = ticket(write("c.odt", "\u0000\u0001garbage"), folder.getRoot().toPath().resolve("c.pdf"));
        engine.queueTicket(dropped);
        engine.queueTicket(kept);
        engine.queueTicket(unloadable);

        await(TIMEOUT, () -> dropped.isGarbaging() && kept.isGarbaging());
        assertFalse(new File(dropped.getOooFileName()).exists() || new File(dropped.getTargetFileName()).exists());
        assertTrue(new File(kept.getOooFileName()).exists() && new File(kept.getTargetFileName()).exists());
        assertEquals(TicketStatus.FAILED, unloadable.getStatusAndWaitForCompletion(TIMEOUT));
        Thread.sleep(300);
        assertTrue(unloadable.isFailed());
        assertTrue(new File(unloadable.getOooFileName()).exists());
        assertFalse(new File(unloadable.getTargetFileName()).exists());
        engine.stop();
    }

    @Test
    public void closesNoopTicketsAtOnceAndFailsWithoutExecutable() throws Exception {
        OOoFileEngineImpl engine = start(folder.getRoot() + "/missing/soffice", 1, 0);
        Path source = write("same.odt", "x");
        OOoFileConversionTicket noop = ticket(source, source);
        noop.setUniqueId("mine");
        assertEquals("mine", engine.queueTicket(noop));
        assertTrue(noop.isClosedOK());

        // Tickets without ids, queued by several callers at once, each get an id of their own.
        List<OOoFileTicket> queued = java.util.Collections.synchronizedList(new ArrayList<OOoFileTicket>());
        List<Thread> callers = new ArrayList<Thread>();
        for (int n = 0; n < 8; n++) {
            callers.add(new Thread(() -> {
                for (int i = 0; i < 200; i++) {
                    OOoFileConversionTicket same = ticket(source, source);
                    engine.queueTicket(same);
                    queued.add(same);
                }
            }));
        }
        for (Thread caller : callers) {
            caller.start();
        }
        for (Thread caller : callers) {
            caller.join();
        }
        assertEquals(1600, queued.size());
        for (OOoFileTicket same : queued) {
            assertSame(same, engine.getTicket(same.getUniqueId()));
        }

        OOoFileConversionTicket failing = ticket(source, folder.getRoot().toPath().resolve("same.pdf"));
        assertEquals(TicketStatus.FAILED, engine.getTicket(engine.queueTicket(failing)).getStatusAndWaitForCompletion(TIMEOUT));
        Thread.sleep(300);
        assertTrue(failing.isFailed());
        assertTrue(Files.exists(source));
        engine.stop();
    }

    @Test
    public void destroyKillsTheRunningProcess() throws Exception {
        OOoFileEngineImpl engine = start(script("exec sleep 60"), 1, 60000);
        OOoFileConversionTicket running = ticket(write("d.txt", "d"), folder.getRoot().toPath().resolve("d.pdf"));
        OOoFileConversionTicket waiting = ticket(write("e.txt", "e"), folder.getRoot().toPath().resolve("e.pdf"));
        engine.queueTicket(running);
        engine.queueTicket(waiting);
        await(10000, () -> running.getProcess() != null);
        assertTrue(running.isPending());
        assertTrue(waiting.isOpen());

        running.destroy();
        assertEquals(TicketStatus.FAILED, running.getStatusAndWaitForCompletion(10000));
        await(10000, () -> waiting.getProcess() != null);
        waiting.destroy();
        engine.stop();
    }

    @Test
    public void copiesTheDefaultProfileAndRemovesItsTemporaryDirectory() throws Exception {
        File profile = folder.newFolder("profile");
        new File(profile, "marker.xcu").createNewFile();
        String office = script("dir=${1#-env:UserInstallation=file://}; echo $dir > $0.dir; ls $dir > $0.out");
        OOoFileEngineImpl engine = new OOoFileEngineImpl();
        engine.setOooExecutable(office);
        engine.setDefaultProfile(profile.getPath());
        engine.setFileDeleter(new FileDeleter());
        engine.start();
        OOoFileTicket ticket = ticket(write("f.txt", "f"), folder.getRoot().toPath().resolve("f.pdf"));
        engine.queueTicket(ticket);
        ticket.getStatusAndWaitForCompletion(TIMEOUT);
        engine.stop();

        assertEquals("marker.xcu", new String(Files.readAllBytes(Paths.get(office + ".out"))).trim());
        String profileDir = new String(Files.readAllBytes(Paths.get(office + ".dir"))).trim();
        assertFalse(new File(profileDir).getParentFile().exists());
    }

    @Test
    public void printsToTheDefaultAndToANamedPrinter() throws Exception {
        OOoFileEngineImpl engine = start(SOFFICE, 1, 60000);
        String stamp = "print" + System.currentTimeMillis();
        OOoPrintFileTicket toDefault = new OOoPrintFileTicket();
        toDefault.setOooFileName(write(stamp + "a.txt", "To the default printer").toString());
        OOoPrintFileTicket named = new OOoPrintFileTicket();
        named.setOooFileName(write(stamp + "b.txt", "To the named printer").toString());
        named.setPrinterName("PDF");
        named.setCopyCount(2);
        engine.queueTicket(toDefault);
        engine.queueTicket(named);
        assertEquals(TicketStatus.CLOSEDOK, toDefault.getStatusAndWaitForCompletion(TIMEOUT));
        assertEquals(TicketStatus.CLOSEDOK, named.getStatusAndWaitForCompletion(TIMEOUT));
        engine.stop();

        File printed = new File(System.getProperty("user.home"), "PDF");
        for (String name : new String[] { stamp + "a", stamp + "b" }) {
            await(60000, () -> {
                String[] files = printed.list((dir, file) -> file.startsWith(name) && file.endsWith(".pdf"));
                return files != null && files.length == 1;
            });
        }
    }
}
