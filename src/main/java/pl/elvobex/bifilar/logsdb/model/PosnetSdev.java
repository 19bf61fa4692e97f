/*
 * Bean with id, text, czas and four long fields; Lombok supplies the accessors and an empty
 * constructor, so every field starts at zero or null.
 */
package pl.elvobex.bifilar.logsdb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PosnetSdev {
    private long id;
    private String text;
    private String czas;
    private long ds;
    private long cp;
    private long qe;
    private long pe;
}
