/*
 * Checks that every TargetFileType maps to its extension and back, and to its MIME type and back.
 * Unknown or null input falls back to PDF.
 */
package org.evdevia.ooo.engine;

import static org.junit.Assert.*;

import org.evdevia.ooo.engine.OOoFileConversionTicket.TargetFileType;
import org.junit.Test;

public class OOoFileConversionTicketTest {

    @Test
    public void mapsTargetTypesToAndFromExtensionsAndMimeTypes() {
        for (TargetFileType type : TargetFileType.values()) {
            assertEquals(type, TargetFileType.fromExtension(type.toExtension()));
            // Flat FODS and FODT come back from the MIME lookup as packed ODS and ODT, so the
            // expected value is remapped.
            TargetFileType packed = type == TargetFileType.FODS ? TargetFileType.ODS
                    : type == TargetFileType.FODT ? TargetFileType.ODT : type;
            assertEquals(packed, TargetFileType.fromMimeType(type.toMimeType()));
        }
        // Upper-case "DOCX" is not matched and falls back to PDF.
        assertEquals(TargetFileType.PDF, TargetFileType.fromExtension("DOCX"));
        assertEquals(TargetFileType.PDF, TargetFileType.fromExtension(null));
        assertEquals(TargetFileType.PDF, TargetFileType.fromMimeType("image/png"));
        assertEquals(TargetFileType.PDF, TargetFileType.fromMimeType(null));
    }
}
