/*
 * Checked exception raised by UsbPrintingService when no matching print service is found or a
 * print job can't be started; its constructors only pass their arguments on to Exception.
 */
package pl.elvobex.bifilar.sdf.usb_printing;

public class UsbPrintingServiceException extends Exception {
    public UsbPrintingServiceException() {
    }

    public UsbPrintingServiceException(String message) {
        super(message);
    }

    public UsbPrintingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsbPrintingServiceException(Throwable cause) {
        super(cause);
    }

    public UsbPrintingServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
