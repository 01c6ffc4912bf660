/*
 * Holds the print options for one print job: printer, page selection, copy count, file name and
 * tray. These sit next to the fields inherited from OOoFileTicket, and engine code reaches them
 * through the visitor instead of by type checks.
 */
package org.evdevia.ooo.engine;

/**
 * Ticket asking for the OOo file to be printed on the named printer, or on the default printer
 * when no printer name is set.
 */
public class OOoPrintFileTicket extends OOoFileTicket {
    private static final long serialVersionUID = 6150853128127254113L;

    private String printerName;
    private String pages;
    /**
     * Integer rather than int, so the count can stay null when it is never set.
     */
    private Integer copyCount;
    private String fileName;
    private String printerTray;

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName( String printerName) {
        this.printerName = printerName;
    }

    public String getPages() {
        return pages;
    }

    public void setPages( String pages) {
        this.pages = pages;
    }

    public Integer getCopyCount() {
        return copyCount;
    }

    public void setCopyCount( Integer copyCount) {
        this.copyCount = copyCount;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName( String fileName) {
        this.fileName = fileName;
    }

    public String getPrinterTray() {
        return printerTray;
    }

    public void setPrinterTray( String printerTray) {
        this.printerTray = printerTray;
    }

    @Override
    public void accept( OOoFileTicketVisitor visitor) {
        // The compile-time type of this picks the visitor's most specific visit overload for print
        // tickets.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Plain string concatenation, so an unset printer shows as "printer null", while printer
        // PDF gives "a.txt --> printer PDF".
        return getOooFileName() + " --> printer " + getPrinterName();
    }
}
