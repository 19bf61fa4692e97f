/*
 * Bean holding id, text and czas, the longs fs, cl, rd and vt, the seven doubles va to vg, and the
 * strings rw and nu; Lombok generates the getters, setters and no-argument constructor.
 */
package pl.elvobex.bifilar.logsdb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PosnetSfsk {
    private long id;
    private String text;
    private String czas;
    private long fs;
    private long cl;
    private long rd;
    private long vt;
    private double va;
    private double vb;
    private double vc;
    private double vd;
    private double ve;
    private double vf;
    private double vg;
    private String rw;
    private String nu;
}
