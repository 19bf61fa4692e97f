/*
 * Printer codes "0" to "6" for the VAT letters A to G, looked up by BillLine.
 */
package pl.elvobex.bifilar.posnet_online.elements;

public interface IVAT {

    String A = "0";
    String B = "1";
    String C = "2";
    String D = "3";
    String E = "4";
    String F = "5";
    String G = "6";

}
