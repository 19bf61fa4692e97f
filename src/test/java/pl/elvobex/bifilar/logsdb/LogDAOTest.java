/*
 * Round-trips one row through each of the two log tables. The test deletes ./sqlite.db and
 * rebuilds it from the sqlite.sql resource with the sqlite3 tool. It then writes one PosnetScomm
 * frame and one Novitus status through the LogDAO singleton and reads both back over a wide date
 * range. Because the file is rebuilt first, each table holds exactly the one row written here.
 */
package pl.elvobex.bifilar.logsdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.logsdb.model.PosnetScomm;

class LogDAOTest {

    @Test
    void writesAndReadsBothTables() throws Exception {
        // ./sqlite.db tak, jak opisuje README: sqlite3 sqlite.db < sqlite.sql
        Files.deleteIfExists(Path.of("sqlite.db"));
        // .read runs the schema script inside sqlite3. The resource URL is turned into a
        // filesystem Path so the tool gets a plain file path and not a URL.
        TestSupport.run("sqlite3", "sqlite.db", ".read " + Path.of(getClass().getResource("/sqlite.sql").toURI()));
        LogDAO dao = LogDAO.getInstance();

        PosnetScomm in = new PosnetScomm();
        in.setText("ramka");
        in.setFs(1);
        in.setTz(2);
        in.setTs(3);
        in.setHr(4);
        in.setNu("N1");
        dao.addPosnetScomm(in);
        dao.addNovitus(NovitusStatus.TEST2, "dane");

        // The bounds are date strings from 2000-01-01 to 2999-12-31, so a row stamped today falls
        // inside. A size of 1 holds only because the database file was deleted first.
        List<PosnetScomm> scomm = dao.getPosnetScomm("2000-01-01", "2999-12-31");
        assertEquals(1, scomm.size());
        PosnetScomm out = scomm.get(0);
        assertEquals(List.of("ramka", 1L, 2L, 3L, 4L, "N1"), List.of(out.getText(), out.getFs(), out.getTz(), out.getTs(), out.getHr(), out.getNu()));
        // The caller never sets the timestamp. Only its first ten characters, the ISO date
        // yyyy-MM-dd, are compared with today, so the time of day is not checked.
        assertEquals(LocalDate.now().toString(), out.getCzas().substring(0, 10));

        List<LogEntry> novitus = dao.getNovitus("2000-01-01", "2999-12-31");
        assertEquals(1, novitus.size());
        // The status enum TEST2 is expected back as the lower-case text test2.
        assertEquals(List.of("test2", "dane"), List.of(novitus.get(0).getStatus(), novitus.get(0).getData()));
        assertEquals(LocalDate.now().toString(), novitus.get(0).getDate().substring(0, 10));
    }
}
