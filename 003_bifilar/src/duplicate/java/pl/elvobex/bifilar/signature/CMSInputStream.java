/*
 * Wraps an input stream as CMS typed data of the plain data content type, so a CMS generator can
 * pull the content through write.
 */
package pl.elvobex.bifilar.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSTypedData;

class CMSInputStream implements CMSTypedData {

    private final ASN1ObjectIdentifier contentType;
    private final InputStream inputStream;

    CMSInputStream(InputStream is) {
        inputStream = is;
        contentType = new ASN1ObjectIdentifier(CMSObjectIdentifiers.data.getId());
    }

    public Object getContent() {
        return inputStream;
    }

    public ASN1ObjectIdentifier getContentType() {
        return contentType;
    }

    public void write(OutputStream outputStream) throws IOException {
        IOUtils.copy(inputStream, outputStream);
        // Closing after the copy makes write usable only once, since a second call would read from
        // a closed stream.
        inputStream.close();
    }
}
