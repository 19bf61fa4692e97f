/*
 * Holds one novitus_data row as read by LogDAO.getNovitus, with the id, the stored status text,
 * the data and the date all set once in the constructor and exposed only through getters.
 */
package pl.elvobex.bifilar.logsdb;

public class LogEntry {
    private final int id;
    private final String status;
    private final String data;
    private final String date;

    public LogEntry(int id, String status, String data, String date) {
        this.id = id;
        this.status = status;
        this.data = data;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }
}
