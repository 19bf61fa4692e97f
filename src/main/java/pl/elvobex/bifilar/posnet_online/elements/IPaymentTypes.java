/*
 * String codes for payment methods; Payment implements this interface, so the names are in its
 * scope.
 */
package pl.elvobex.bifilar.posnet_online.elements;

public interface IPaymentTypes {

    String CASH = "0";
    String CARD = "2";
    String CHECK = "3";
    String BON = "4";
    String CREDIT = "5";
    String OTHER = "6";
    String VOUCHER = "7";
    String TRANSFER = "8";
    
}
