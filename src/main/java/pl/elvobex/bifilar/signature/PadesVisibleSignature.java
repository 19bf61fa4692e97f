/*
 * Adds a visible appearance to a PAdES signature by overriding the superclass hook that supplies
 * SignatureOptions. It builds a separate one-page PDF template holding the signature field, its
 * position and its drawn appearance, saves it to bytes and hands it to PDFBox as the visual
 * signature for the chosen page. The appearance draws an optional semi-transparent picture and
 * then text lines with the signer's common name, the signing date and an optional reason. All
 * placement and styling values come from the config.
 */
package pl.elvobex.bifilar.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.signature.model.PadesVisibleSignatureConfig;

/**
 * Podpis PAdES z widocznym polem podpisu (tekst i opcjonalna grafika) wg PadesVisibleSignatureConfig.
 */
public class PadesVisibleSignature extends PadesInvisibleSignature {
    // czcionka TTF z polskimi znakami dostarczana w bibliotece pdfbox
    private static final String FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    /**
     * Used only to read the signer's common name for the appearance text.
     */
    private final X509Certificate certificate;
    private final PadesVisibleSignatureConfig config;

    public PadesVisibleSignature(PrivateKey privateKey, X509Certificate certificate,
            Certificate[] certificateChain, Provider provider, PadesVisibleSignatureConfig config) {
        super(privateKey, certificate, certificateChain, provider);
        this.certificate = certificate;
        this.config = config;
    }

    /**
     * Pole podpisu na stronie z konfiguracji; strony w konfiguracji numerowane od 1.
     */
    @Override
    protected SignatureOptions createSignatureOptions(PDDocument document, PDSignature signature) throws IOException {
        // Converts the 1-based page from the config to PDFBox's 0-based index, e.g. page 1 gives
        // index 0; the same index selects both the page whose media box sizes the template and the
        // page the signature is placed on.
        int pageIndex = config.getPage() - 1;
        SignatureOptions signatureOptions = new SignatureOptions();
        signatureOptions.setVisualSignature(createVisualSignatureTemplate(document.getPage(pageIndex), signature));
        signatureOptions.setPage(pageIndex);
        return signatureOptions;
    }

    /**
     * Dokument-szablon z polem podpisu i jego wyglądem (jak w przykładzie PDFBox CreateVisibleSignature2).
     */
    private InputStream createVisualSignatureTemplate(PDPage srcPage, PDSignature signature) throws IOException {
        // The template document is closed when the method ends; only its saved bytes are returned.
        try (PDDocument doc = new PDDocument()) {
            PDRectangle mediaBox = srcPage.getMediaBox();
            // The template page copies the source page's media box so field coordinates match the
            // real page.
            PDPage page = new PDPage(mediaBox);
            doc.addPage(page);
            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField signatureField = new PDSignatureField(acroForm);
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            // Sets the form's signature flags: signatures exist and the file is to be changed only
            // by appending.
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            acroForm.getFields().add(signatureField);

            // współrzędne z konfiguracji liczone od lewego górnego rogu strony
            float width = config.getPixelsWidth();
            float height = config.getPixelsHeight();
            // PDF y grows upward from the bottom, so the bottom edge is page height minus top
            // offset minus field height; e.g. page height 842, top 50, field height 100 gives y =
            // 692.
            PDRectangle rect = new PDRectangle(config.getPixelsLeft(),
                    mediaBox.getHeight() - config.getPixelsTop() - height, width, height);
            widget.setRectangle(rect);

            PDFormXObject form = new PDFormXObject(new PDStream(doc));
            form.setResources(new PDResources());
            form.setFormType(1);
            // The bounding box is field-sized with its origin at 0,0, so all drawing below uses
            // coordinates inside the field.
            form.setBBox(new PDRectangle(width, height));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearance);

            try (PDPageContentStream cs = new PDPageContentStream(doc, appearanceStream)) {
                // Text starts 2 units from the left edge unless a picture on the left pushes it
                // right.
                float textX = 2;
                if (config.isInsertImage()) {
                    PDImageXObject image = PDImageXObject.createFromByteArray(doc, config.getPictureBytes(), "obraz");
                    // Fits the picture inside the field keeping its aspect ratio: a 400x100
                    // picture in a 200x100 field gets scale min(0.5, 1) = 0.5, so it is drawn
                    // 200x50 and centred vertically at y = 25.
                    float scale = Math.min(width / image.getWidth(), height / image.getHeight());
                    float imgW = image.getWidth() * scale, imgH = image.getHeight() * scale;
                    // Centre and right have their own offsets; every other alignment value,
                    // including left-with-text-on-right, puts the picture at the left edge.
                    float imgX = switch (config.getPictureAlignment()) {
                        case PadesVisibleSignatureConfig.POS_CENTER -> (width - imgW) / 2;
                        case PadesVisibleSignatureConfig.POS_RIGHT -> width - imgW;
                        default -> 0;
                    };
                    if (PadesVisibleSignatureConfig.POS_LEFT_WITH_TEXT_ON_RIGHT.equals(config.getPictureAlignment()))
                        textX = imgW + 2;
                    // The alpha setting is wrapped in save and restore so that only the picture is
                    // drawn transparent, not the text that follows.
                    cs.saveGraphicsState();
                    PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                    gs.setNonStrokingAlphaConstant(config.getAlphaValue());
                    cs.setGraphicsStateParameters(gs);
                    cs.drawImage(image, imgX, (height - imgH) / 2, imgW, imgH);
                    cs.restoreGraphicsState();
                }

                // Loaded into the template document itself, so the appearance stream can reference
                // it.
                PDFont font = PDType0Font.load(doc, getClass().getResourceAsStream(FONT));
                float fontSize = config.getFontSize();
                // Line spacing is 1.5 times the font size.
                float leading = fontSize * 1.5F;
                cs.beginText();
                cs.setFont(font, fontSize);
                cs.setLeading(leading);
                // Puts the first baseline one leading below the top, raised by half the gap
                // between leading and font size; e.g. size 10, leading 15 in a field 100 high
                // gives a baseline at 100 - 15 + 2.5 = 87.5.
                cs.newLineAtOffset(textX, height - leading + (leading - fontSize) / 2);
                // Each newLine moves down by the leading; long lines are not wrapped here.
                for (String line : textLines(signature)) {
                    cs.showText(line);
                    cs.newLine();
                }
                cs.endText();
            }

            // Returned as an in-memory stream for SignatureOptions.setVisualSignature.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            doc.save(outputStream);
            return new ByteArrayInputStream(outputStream.toByteArray());
        }
    }

    // 3 wiersze: nagłówek, podpisujący, data; 2 kolejne z powodem
    private List<String> textLines(PDSignature signature) {
        // Needs the signature's sign date to be set before this runs; the date is formatted in the
        // JVM's default time zone.
        List<String> lines = new ArrayList<>();
        lines.add("Podpisany elektronicznie przez:");
        lines.add(Utils.getCnFromDn(certificate.getSubjectX500Principal()));
        lines.add("Data: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signature.getSignDate().getTime()));
        String reason = config.getReason();
        if (reason != null && !reason.isEmpty()) {
            lines.add("Powód:");
            lines.add(reason);
        }
        return lines;
    }
}
