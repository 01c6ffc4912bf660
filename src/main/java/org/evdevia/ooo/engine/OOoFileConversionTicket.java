/*
 * Describes a conversion job: a source file, inherited from the base ticket, is to be turned into
 * a target file of a chosen type, with a target path, a display name and a flag that keeps the
 * target file on cleanup. The nested TargetFileType maps each type to a file extension and a MIME
 * type, and maps those back, falling back to PDF for null or unknown input. accept hands the
 * ticket to the visitor's conversion overload, which is how the enqueue, processing and cleanup
 * visitors tell it apart from a print ticket.
 */
package org.evdevia.ooo.engine;

public class OOoFileConversionTicket extends OOoFileTicket {
    private static final long serialVersionUID = 4026736009859313845L;

    public enum TargetFileType {
        PDF, MSWORD_97, MSEXCEL_97, MSWORD_2007_XML, MSEXCEL_2007_XML, FODS, FODT, ODS, ODT, CSV;

        /**
         * Only CSV reaches the default branch, since every other constant has its own case; a
         * constant added without a case would also report csv.
         */
        public String toExtension() {
            switch (this) {
            case FODS:
                return "fods";
            case FODT:
                return "fodt";
            case MSEXCEL_97:
                return "xls";
            case MSEXCEL_2007_XML:
                return "xlsx";
            case MSWORD_97:
                return "doc";
            case MSWORD_2007_XML:
                return "docx";
            case ODS:
                return "ods";
            case ODT:
                return "odt";
            case PDF:
                return "pdf";
            default:
                return "csv";
            }
        }

        /**
         * FODS and ODS share the spreadsheet MIME type, and FODT and ODT share the text one, so
         * the type cannot always be recovered from this value: fromMimeType turns the spreadsheet
         * type back into ODS, never FODS.
         */
        public String toMimeType() {
            switch (this) {
            case FODS:
                return "application/vnd.oasis.opendocument.spreadsheet";
            case FODT:
                return "application/vnd.oasis.opendocument.text";
            case MSEXCEL_97:
                return "application/vnd.ms-excel";
            case MSEXCEL_2007_XML:
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case MSWORD_97:
                return "application/msword";
            case MSWORD_2007_XML:
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case ODS:
                return "application/vnd.oasis.opendocument.spreadsheet";
            case ODT:
                return "application/vnd.oasis.opendocument.text";
            case PDF:
                return "application/pdf";
            default:
                return "text/csv";
            }
        }

        /**
         * Matching is exact and case-sensitive, so "DOCX" or ".docx" match no branch and, like
         * null, yield PDF; the caller cannot tell a real pdf request from an unrecognised
         * extension.
         */
        public static TargetFileType fromExtension( String extension) {
            if (extension == null || "pdf".equals(extension)) {
                return PDF;
            }
            if ("csv".equals(extension)) {
                return CSV;
            }
            if ("doc".equals(extension)) {
                return MSWORD_97;
            }
            if ("docx".equals(extension)) {
                return MSWORD_2007_XML;
            }
            if ("fods".equals(extension)) {
                return FODS;
            }
            if ("fodt".equals(extension)) {
                return FODT;
            }
            if ("odt".equals(extension)) {
                return ODT;
            }
            if ("ods".equals(extension)) {
                return ODS;
            }
            if ("xls".equals(extension)) {
                return MSEXCEL_97;
            }
            if ("xlsx".equals(extension)) {
                return MSEXCEL_2007_XML;
            }
            return PDF;
        }

        /**
         * Mirrors fromExtension for MIME types, with null or unrecognised values giving PDF; the
         * OpenDocument types map to ODS and ODT, never to FODS or FODT.
         */
        public static TargetFileType fromMimeType( String mimeType) {
            if (mimeType == null || "application/pdf".equals(mimeType)) {
                return PDF;
            }
            if ("application/vnd.ms-excel".equals(mimeType)) {
                return MSEXCEL_97;
            }
            if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {
                return MSEXCEL_2007_XML;
            }
            if ("application/vnd.oasis.opendocument.spreadsheet".equals(mimeType)) {
                return ODS;
            }
            if ("text/csv".equals(mimeType)) {
                return CSV;
            }
            if ("application/msword".equals(mimeType)) {
                return MSWORD_97;
            }
            if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)) {
                return MSWORD_2007_XML;
            }
            if ("application/vnd.oasis.opendocument.text".equals(mimeType)) {
                return ODT;
            }
            return PDF;
        }
    }

    /**
     * Path of the file to be written; the enqueue visitor compares it with the source name and
     * closes the ticket at once when they are equal, and cleanup deletes it unless keepTargetFile
     * is set.
     */
    private String targetFileName;
    private String targetPrettyName;
    /**
     * When false, the cleanup visitor deletes the target file once the closed ticket ages out of
     * its worker's cache.
     */
    private boolean keepTargetFile;
    private TargetFileType targetFileType;

    public boolean isKeepTargetFile() {
        return keepTargetFile;
    }

    public void setKeepTargetFile(boolean keepTargetFile) {
        this.keepTargetFile = keepTargetFile;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName( String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public String getTargetPrettyName() {
        return targetPrettyName;
    }

    public void setTargetPrettyName( String targetPrettyName) {
        this.targetPrettyName = targetPrettyName;
    }

    /**
     * Double dispatch: selects the visitor's OOoFileConversionTicket overload.
     */
    @Override
    public void accept( OOoFileTicketVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Shows source and target paths, e.g. "in.odt --> out.pdf"; the engine's log messages use
        // it.
        return getOooFileName() + " --> " + getTargetFileName();
    }

    public TargetFileType getTargetFileType() {
        return targetFileType;
    }

    public void setTargetFileType( TargetFileType targetFileType) {
        this.targetFileType = targetFileType;
    }
}
