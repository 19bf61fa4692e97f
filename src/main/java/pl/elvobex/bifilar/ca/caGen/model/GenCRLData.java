/*
 * Holds the inputs for building a revocation list: a collection of CRLEntry items, the generation
 * date and the next-update date, each replaceable through setters.
 */
package pl.elvobex.bifilar.ca.caGen.model;

import java.util.Collection;
import java.util.Date;

public class GenCRLData {
    private Collection<CRLEntry> crlEntries;
    private Date generationDate;
    private Date nextUpdate;

    /**
     * Stores the given collection and Date references as they are, so later changes the caller
     * makes to those objects show through the getters.
     */
    public GenCRLData(Collection<CRLEntry> crlEntries, Date generationDate, Date nextUpdate) {
        this.crlEntries = crlEntries;
        this.generationDate = generationDate;
        this.nextUpdate = nextUpdate;
    }

    public Collection<CRLEntry> getCrlEntries() {
        return crlEntries;
    }

    public void setCrlEntries(Collection<CRLEntry> crlEntries) {
        this.crlEntries = crlEntries;
    }

    public Date getGenerationDate() {
        return generationDate;
    }

    public void setGenerationDate(Date generationDate) {
        this.generationDate = generationDate;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }
}
