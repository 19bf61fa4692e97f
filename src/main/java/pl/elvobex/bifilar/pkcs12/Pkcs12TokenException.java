/*
 * Token-specific PkcsXXTokenException raised by the PKCS#12 code; each constructor passes its
 * arguments unchanged to the matching superclass constructor, so callers can catch either type.
 */
package pl.elvobex.bifilar.pkcs12;

import pl.elvobex.bifilar.common.PkcsXXTokenException;

public class Pkcs12TokenException extends PkcsXXTokenException
{
    public Pkcs12TokenException()
    {
    }

    public Pkcs12TokenException(String message)
    {
        super(message);
    }

    public Pkcs12TokenException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public Pkcs12TokenException(Throwable cause)
    {
        super(cause);
    }

    public Pkcs12TokenException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
