/*
 * Row of posnet_scomm that LogDAO fills column by column; addPosnetScomm does not write id and
 * czas, but getPosnetScomm reads both back.
 */
package pl.elvobex.bifilar.logsdb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PosnetScomm {
    private long id;
    private String text;
    private String czas;
    private long fs;
    private long tz;
    private long ts;
    private long hr;
    private String nu;
}
