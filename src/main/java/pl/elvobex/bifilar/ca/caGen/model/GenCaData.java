/*
 * Collects the distinguished-name parts and email address of a CA subject through setters, then
 * turns them into an LdapName or a BouncyCastle X500Name. getX500Name builds on getLdapName by
 * parsing its string form, and any field that is null or blank is left out of the name.
 */
package pl.elvobex.bifilar.ca.caGen.model;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.x500.X500Name;

public class GenCaData {
    private String dn_cn;
    private String dn_c;
    private String dn_o;
    private String dn_ou;
    private String dn_l;
    private String email;

    public String getDn_cn() {
        return dn_cn;
    }

    public void setDn_cn(String dn_cn) {
        this.dn_cn = dn_cn;
    }

    public String getDn_c() {
        return dn_c;
    }

    public void setDn_c(String dn_c) {
        this.dn_c = dn_c;
    }

    public String getDn_o() {
        return dn_o;
    }

    public void setDn_o(String dn_o) {
        this.dn_o = dn_o;
    }

    public String getDn_ou() {
        return dn_ou;
    }

    public void setDn_ou(String dn_ou) {
        this.dn_ou = dn_ou;
    }

    public String getDn_l() {
        return dn_l;
    }

    public void setDn_l(String dn_l) {
        this.dn_l = dn_l;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public X500Name getX500Name() throws InvalidNameException {
        return new X500Name(getLdapName().toString());
    }

    /**
     * Adds RDNs from least to most significant, because LdapName treats list index 0 as the
     * rightmost RDN and renders the list in reverse. Example: dn_cn "Root", dn_o "Org", dn_c "PL"
     * give "CN=Root,O=Org,C=PL".
     */
    public LdapName getLdapName() throws InvalidNameException {
        List<Rdn> rdns = new ArrayList<>();

        if (checkString(email)) {
            rdns.add(new Rdn("EMAILADDRESS", this.email));
        }

        if (checkString(dn_l)) {
            rdns.add(new Rdn("L", this.dn_l));
        }

        if (checkString(dn_c)) {
            rdns.add(new Rdn("C", this.dn_c));
        }

        if (checkString(dn_ou)) {
            rdns.add(new Rdn("OU", this.dn_ou));
        }

        if (checkString(dn_o)) {
            rdns.add(new Rdn("O", this.dn_o));
        }

        if (checkString(dn_cn)) {
            rdns.add(new Rdn("CN", this.dn_cn));
        }

        return new LdapName(rdns);
    }

    /**
     * Treats null, empty and whitespace-only values alike as absent.
     */
    private boolean checkString(String str) {
        return str != null && !str.isBlank();
    }
}
