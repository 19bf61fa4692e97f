/*
 * Declares two printing operations, print and dump_print, without behaviour here.
 */
package pl.elvobex.bifilar.posnet_online.frame;

public interface Printable {
    
    void print();

    void dump_print();
    
}
