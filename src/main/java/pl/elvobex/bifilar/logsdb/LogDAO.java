/*
 * Writes and reads rows of two SQLite tables, posnet_scomm and novitus_data, through the JDBC URI
 * that SQLiteSetup builds when the single LogDAO is first created. Each method opens its own
 * connection and prepared statement, and try-with-resources closes both before the method returns,
 * so no connection is held between calls. Any driver or SQL failure is rethrown as an unchecked
 * RuntimeException with the original as its cause.
 */
package pl.elvobex.bifilar.logsdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.logsdb.model.PosnetScomm;

public class LogDAO {

    /**
     * Created lazily by getInstance, so the constructor reads the URI only once and it stays fixed
     * for this instance.
     */
    private static LogDAO instance;
    private final String sqliteUri;

    public static LogDAO getInstance() {
        if (instance == null) {
            instance = new LogDAO();
        }
        return instance;
    }

    /**
     * Calling SQLiteSetup.getInstance here runs the database file check and the driver load on the
     * first use of LogDAO.
     */
    private LogDAO() {
        SQLiteSetup sqLiteSetup = SQLiteSetup.getInstance();
        this.sqliteUri = sqLiteSetup.getSqliteUri();
    }

    /**
     * sc_id and sc_czas are not in the column list, so their values are left to the database and
     * the id and czas fields of the argument are ignored.
     */
    public void addPosnetScomm(PosnetScomm posnetScomm) {
        String insertSQL = "insert into posnet_scomm (sc_text, sc_fs, sc_tz, sc_ts, sc_hr, sc_nu) values (?,?,?,?,?,?)";
        try (Connection conn = DriverManager.getConnection(sqliteUri);
             PreparedStatement pstmt = conn.prepareStatement(insertSQL)) {
            pstmt.setString(1, posnetScomm.getText());
            pstmt.setLong(2, posnetScomm.getFs());
            pstmt.setLong(3, posnetScomm.getTz());
            pstmt.setLong(4, posnetScomm.getTs());
            pstmt.setLong(5, posnetScomm.getHr());
            pstmt.setString(6, posnetScomm.getNu());
            pstmt.execute();
        } catch (Exception e) {
            throw new RuntimeException("cannot add log entry", e);
        }
    }

    /**
     * Both bounds are bound as strings and BETWEEN includes both ends, so they must use the same
     * text form as the stored sc_czas values; when no row matches, the result is an empty list,
     * not null.
     */
    public List<PosnetScomm> getPosnetScomm(String dateFrom, String dateTo) {
        String selectSQL = "select * from posnet_scomm where sc_czas between ? and ?";
        try (Connection conn = DriverManager.getConnection(sqliteUri); PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {
            pstmt.setString(1, dateFrom);
            pstmt.setString(2, dateTo);
            List<PosnetScomm> results = new ArrayList<>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while(rs.next()) {
                    PosnetScomm posnetScomm = new PosnetScomm();
                    posnetScomm.setId(rs.getLong("sc_id"));
                    posnetScomm.setText(rs.getString("sc_text"));
                    posnetScomm.setCzas(rs.getString("sc_czas"));
                    posnetScomm.setFs(rs.getLong("sc_fs"));
                    posnetScomm.setTz(rs.getLong("sc_tz"));
                    posnetScomm.setTs(rs.getLong("sc_ts"));
                    posnetScomm.setHr(rs.getLong("sc_hr"));
                    posnetScomm.setNu(rs.getString("sc_nu"));
                    results.add(posnetScomm);
                }
            }
            return results;
        } catch (Exception e) {
            throw new RuntimeException("cannot query log entries", e);
        }
    }

    /**
     * The enum's value text is stored, not its name, so TEST1 is saved as test1; a null status
     * throws NullPointerException inside the try and is wrapped like an SQL error.
     */
    public void addNovitus(NovitusStatus status, String text) {
        String insertSQL = "insert into novitus_data (status, data) values (?,?)";
        try (Connection conn = DriverManager.getConnection(sqliteUri);
             PreparedStatement pstmt = conn.prepareStatement(insertSQL)) {
            pstmt.setString(1, status.value);
            pstmt.setString(2, text);
            pstmt.execute();
        } catch (Exception e) {
            throw new RuntimeException("cannot add log entry", e);
        }
    }

    /**
     * Filters on the date column, which addNovitus does not write, and maps each row into an
     * immutable LogEntry whose status is the stored text, not a NovitusStatus.
     */
    public List<LogEntry> getNovitus(String dateFrom, String dateTo) {
        String selectSQL = "select * from novitus_data where date between ? and ?";
        try (Connection conn = DriverManager.getConnection(sqliteUri); PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {
            pstmt.setString(1, dateFrom);
            pstmt.setString(2, dateTo);
            List<LogEntry> results = new ArrayList<>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while(rs.next()) {
                    LogEntry entry = new LogEntry(rs.getInt("id"), rs.getString("status"), rs.getString("data"), rs.getString("date"));
                    results.add(entry);
                }
            }
            return results;
        } catch (Exception e) {
            throw new RuntimeException("cannot query log entries", e);
        }
    }
}
