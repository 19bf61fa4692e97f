/*
 * Bean with id, text, czas, the longs to and ts, the doubles va to vg and four more doubles pp,
 * pm, re and fp; Lombok generates the getters, setters and no-argument constructor.
 */
package pl.elvobex.bifilar.logsdb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PosnetStrns {
    private long id;
    private String text;
    private String czas;
    private long to;
    private long ts;
    private double va;
    private double vb;
    private double vc;
    private double vd;
    private double ve;
    private double vf;
    private double vg;
    private double pp;
    private double pm;
    private double re;
    private double fp;
}
