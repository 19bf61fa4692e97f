/*
 * Smallest of these beans, with only id, text, czas and one long pr, and Lombok-generated
 * accessors.
 */
package pl.elvobex.bifilar.logsdb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PosnetSprn {
    private long id;
    private String text;
    private String czas;
    private long pr;
}
