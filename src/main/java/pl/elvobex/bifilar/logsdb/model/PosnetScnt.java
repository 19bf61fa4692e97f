/*
 * Plain bean of an id, text, a czas string, the longs rd, hn, bd and fd, and nu, with Lombok
 * generating the getters, setters and no-argument constructor.
 */
package pl.elvobex.bifilar.logsdb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PosnetScnt {
    private long id;
    private String text;
    private String czas;
    private long rd;
    private long hn;
    private long bd;
    private long fd;
    private String nu;
}
