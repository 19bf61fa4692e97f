/*
 * Checked exception carrying only a message, constructible only within this package.
 */
package pl.elvobex.bifilar.ca;

class htCAException extends Exception {

  private static boolean err_printable = true;

  private static final long serialVersionUID = 2486702248219261629L;

  htCAException(String msg) {
    super(msg);
  }


}
