/*
 * Presents an InputStream as CMS typed data of the plain data type. The signed-data generator then
 * pulls the content by streaming it through write, and does not need it held in a byte array.
 */
package pl.elvobex.bifilar.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSTypedData;

/**
 * {@link CMSTypedData} implementation to protect memory against large files
 *
 */
class CMSInputStream implements CMSTypedData {
    private final ASN1ObjectIdentifier contentType;

    private final InputStream inputStream;

    CMSInputStream(InputStream is) {
        // A fresh identifier built from the CMS id-data OID string.
        contentType = new ASN1ObjectIdentifier(CMSObjectIdentifiers.data.getId());

        this.inputStream = is;
    }

    @Override
    public Object getContent() {
        return this.inputStream;
    }

    @Override
    public ASN1ObjectIdentifier getContentType() {
        return contentType;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        IOUtils.copy(this.inputStream, outputStream);

        // The stream is closed after the first copy, so write can only succeed once for each
        // instance.
        this.inputStream.close();
    }

}
