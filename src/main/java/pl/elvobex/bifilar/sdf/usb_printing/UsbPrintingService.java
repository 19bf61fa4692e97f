/*
 * Static helpers that find javax.print services able to take a byte-array document of auto-sensed
 * format and send UTF-8 text to one of them. Every lookup goes through getServices, which throws
 * UsbPrintingServiceException instead of returning an empty array. Lookups by name and printing by
 * name query the services again on each call.
 */
package pl.elvobex.bifilar.sdf.usb_printing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

public class UsbPrintingService {

    /**
     * AUTOSENSE leaves it to the print service to recognise the document format from the bytes.
     */
    private static final DocFlavor PLAIN_TEXT = DocFlavor.BYTE_ARRAY.AUTOSENSE;

    public static PrintService[] getServices(DocFlavor docFlavor) throws UsbPrintingServiceException {
        // No attribute set is given, so services are filtered by document flavor only.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, null);
        if (printServices == null || printServices.length == 0)
            throw new UsbPrintingServiceException("Nie wykryto żadnego serwisu spełniającego wymogi wydruku:" + docFlavor.getMimeType());
        return printServices;
    }

    public static PrintService[] getServices() throws UsbPrintingServiceException {
        return getServices(PLAIN_TEXT);
    }

    public static List<String> getServicesNames() throws UsbPrintingServiceException {
        return Arrays.stream(getServices())
                .map(PrintService::getName)
                .collect(Collectors.toList());
    }

    public static PrintService getService(String serviceName) throws UsbPrintingServiceException {
        // Names are compared exactly and case-sensitively, and the first matching service wins.
        for (PrintService printService : getServices()) {
            if (printService.getName().equals(serviceName)) {
                return printService;
            }
        }
        throw new UsbPrintingServiceException("Nie znaleziono serwisu: " + serviceName);
    }

    public static void printDocument(PrintService printService, String documentText) throws UsbPrintingServiceException {
        // Encoding as UTF-8 bytes means non-ASCII letters reach the printer as multi-byte
        // sequences.
        Doc textDoc = new SimpleDoc(documentText.getBytes(StandardCharsets.UTF_8), PLAIN_TEXT, null);
        DocPrintJob job = printService.createPrintJob();
        try {
            job.print(textDoc, new HashPrintRequestAttributeSet());
        } catch (PrintException e) {
            // Only the PrintException's message is carried over, in the new exception's text.
            throw new UsbPrintingServiceException("Nie udało się zainicjować wydruku; " + e.getMessage());
        }
    }

    public static void printDocument(String printServiceName, String documentText) throws UsbPrintingServiceException {
        // Fails before any job is created if no service has exactly this name.
        PrintService printService = getService(printServiceName);
        printDocument(printService, documentText);
    }
}
