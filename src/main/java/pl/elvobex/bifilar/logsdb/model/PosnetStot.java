/*
 * Bean of id, text and czas plus two groups of seven doubles, each group followed by a long (fa to
 * fg with fn, pa to pg with pn), then the longs ct, cn and cc and the fields va to vg; Lombok
 * generates the accessors and the empty constructor.
 */
package pl.elvobex.bifilar.logsdb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PosnetStot {
    private long id;
    private String text;
    private String czas;
    private double fa;
    private double fb;
    private double fc;
    private double fd;
    private double fe;
    private double ff;
    private double fg;
    private long fn;
    private double pa;
    private double pb;
    private double pc;
    private double pd;
    private double pe;
    private double pf;
    private double pg;
    private long pn;
    private long ct;
    private long cn;
    private long cc;
    /**
     * va is a long while vb to vg are doubles, unlike the all-double va to vg in PosnetSfsk and
     * PosnetStrns.
     */
    private long va;
    private double vb;
    private double vc;
    private double vd;
    private double ve;
    private double vf;
    private double vg;
}
