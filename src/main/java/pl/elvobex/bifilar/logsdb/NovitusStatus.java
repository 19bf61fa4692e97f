/*
 * Lists the status codes that addNovitus accepts, each carrying the lowercase text that ends up in
 * the table.
 */
package pl.elvobex.bifilar.logsdb;

public enum NovitusStatus {
    TEST1("test1"),
    TEST2("test2"),
    TEST3("test3");

    public final String value;

    private NovitusStatus(String value) {
        this.value = value;
    }
}
