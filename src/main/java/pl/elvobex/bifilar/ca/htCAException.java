/*
 * Checked exception for this package, plus static helpers that print messages and exception
 * details to standard output, gated by one shared flag.
 */
package pl.elvobex.bifilar.ca;

class htCAException extends Exception
{

    /**
     * When false, info prints nothing.
     */
    private static boolean err_printable = true;
    private static final long serialVersionUID = 2486702248219261629L;

    htCAException() {
    }

    htCAException(String message) {
        super(message);
    }

    public static void info(String msg) {
        if (err_printable) {
            System.out.println(msg);
        }
    }
    public static void describeException(Throwable e) {
        String ErrStr = e.toString();
        htCAException.info("Exception!!!");
        htCAException.info(ErrStr);
        // The stack trace prints even when err_printable is false.
        e.printStackTrace(System.out);
    }
}
