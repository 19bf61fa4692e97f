/*
 * Reads details of a PKCS#11 token through the JDK's internal PKCS#11 wrapper. It loads the native
 * library and picks a slot, asking the user through a GUI callback when more than one token can be
 * read. It then opens a session, logs in with a PIN from another GUI callback and collects each
 * certificate object with its label, ID, subject, issuer and validity dates. getPkcs11Infos drives
 * the flow and calls handleSlotSelection before any session exists, while parseArray turns raw
 * attribute values into strings. Native failures are rethrown as Pkcs11Exception with Polish
 * user-facing messages, and a finally block logs out and closes the session whatever happens.
 */
package pl.elvobex.bifilar.pkcs11;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import pl.elvobex.bifilar.callbacks.Pkcs11Callbacks;
import pl.elvobex.bifilar.callbacks.Pkcs11GuiCallbacks;
import pl.elvobex.bifilar.callbacks.SignatureCallbacks;
import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.misc.Utils;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Utils {

    private static final Logger log = Logger.getLogger(Pkcs11Utils.class.getName());

    public static Pkcs11TokenInfo getPkcs11Infos(String libraryPath, boolean getCerts) throws Pkcs11Exception {

        final PKCS11 p11;
        try {
            // C_GetFunctionList is the standard PKCS#11 entry point. Any Throwable is caught,
            // including link errors from a wrong path, and reported as a bad or incompatible
            // library.
            p11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList", null, false);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new Pkcs11Exception("Błąd biblioteki: ścieżka niepoprawna lub biblioteka niekompatybilna z urządzeniem PKCS#11 | " + e.getMessage());
        }

        final long slotIndex = handleSlotSelection(p11);

        // Starts at 0 so the finally block can run even if the failure comes before C_OpenSession.
        // Logout and close on that handle then fail, and the failure is swallowed.
        long sessionHandle = 0;
        try {
            final CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(slotIndex);
            final CK_SLOT_INFO slotInfo = p11.C_GetSlotInfo(slotIndex);

            final Pkcs11TokenInfo infos = new Pkcs11TokenInfo(new String(tokenInfo.serialNumber).trim(),
                    (new String(slotInfo.slotDescription)).trim(),
                    (new String(slotInfo.manufacturerID)).trim(),
                    new String(tokenInfo.label).trim());

            log.info("token serial: " + infos.tokenSerial);
            log.info("token slot desc: " + infos.slotDescription);
            log.info("token manufacturerID: " + infos.manufacturerID);
            log.info("token label: " + infos.tokenLabel);

            // Only CKF_SERIAL_SESSION is set, so this is a read-only session, which is enough to
            // read certificate objects.
            sessionHandle = p11.C_OpenSession(slotIndex, PKCS11Constants.CKF_SERIAL_SESSION, null, null);

            // Ask for PIN
            SignatureCallbacks callbacks = new SignatureGuiCallbacks();
            // A null PIN from the callback makes toCharArray throw, and that ends in the generic
            // error below.
            final String pin = callbacks.GetPasswordFromCallback();
            p11.C_Login(sessionHandle, PKCS11Constants.CKU_USER, pin.toCharArray());

            // Find certificate object
            final CK_ATTRIBUTE[] template = {
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE) // Object class type (CERTIFICATE)
            };

            // The template matches only objects whose CKA_CLASS is CKO_CERTIFICATE. This init must
            // come before C_FindObjects, and C_FindObjectsFinal must close the search.
            p11.C_FindObjectsInit(sessionHandle, template);

            // Handles are fetched in batches of up to 100 until an empty batch ends the search;
            // 130 certificates give batches of 100, 30 and 0.
            for (long[] certificates = p11.C_FindObjects(sessionHandle, 100);
                 certificates.length > 0;
                 certificates = p11.C_FindObjects(sessionHandle, 100)) {

                for (long certHandle : certificates) {

                    final CK_ATTRIBUTE[] certAttrs = {
                            new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),          // 0
                            new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),             // 1
                            new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE),          // 2
                    };
                    // The call fills pValue of each attribute in place; the indices 0 to 2 marked
                    // above are read by position below.
                    p11.C_GetAttributeValue(sessionHandle, certHandle, certAttrs);
                    final X509Certificate cert = Utils.buildCertFromBytes((byte[]) certAttrs[2].pValue);

                    final String subjectName = Utils.getOptionalCn(cert.getSubjectDN().getName());
                    final String issuerName = Utils.getOptionalCn(cert.getIssuerDN().getName());

                    // KK gives the hour within AM/PM (0 to 11), and the pattern has no AM/PM
                    // field. The default locale and time zone are used.
                    final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy KK:mm:ss z");
                    final String notBefore = sdf.format(cert.getNotBefore());
                    final String notAfter = sdf.format(cert.getNotAfter());

                    // The text after the first '=' in the attribute's toString output is used as
                    // the hex ID. If there is no '=', index 1 throws, and that lands in the
                    // generic error below.
                    final String hexId = certAttrs[1].toString().split("=")[1].toUpperCase().trim();

                    Pkcs11CertInfo certInfo = new Pkcs11CertInfo(parseArray(certAttrs[0].pValue), parseArray(certAttrs[1].pValue), hexId, subjectName, issuerName, notBefore, notAfter);

                    // Without getCerts only descriptive fields are returned, and the certificate
                    // itself is not attached.
                    if (getCerts) {
                        certInfo.setCertificate(Utils.getEnvelopedCertificate(cert));
                    }

                    infos.addCertInfo(certInfo);
                }
            }

            // The search is closed before returning; logout and close still run in finally.
            p11.C_FindObjectsFinal(sessionHandle);
            log.info("certs count: " + infos.certs.size());
            return infos;
        } catch (Throwable e) {
            e.printStackTrace();
            // exceptions without a message fall through to the generic error
            final String message = e.getMessage() != null ? e.getMessage() : "";
            // The exact message text chooses the user message: PIN length and wrong PIN get their
            // own messages, and anything else gets the generic read error.
            switch (message) {
                case "CKR_PIN_LEN_RANGE":
                    throw new Pkcs11Exception("Długość wprowadzonego PINu jest niewłaściwa | " + e.getMessage());
                case "CKR_PIN_INCORRECT":
                    throw new Pkcs11Exception("Wprowadzony PIN jest niepoprawny | " + e.getMessage());
                default:
                    throw new Pkcs11Exception("Wystąpił problem w trakcie odczytu informacji z urządzenia PKCS#11 | " + e.getMessage());
            }

        } finally {
            // Logout has its own try, so a failed logout (for example when login never happened)
            // still lets the session close. Close errors are dropped so they can't replace the
            // original exception or the return value.
            try {
                try {
                    p11.C_Logout(sessionHandle);
                } catch (Throwable t) {
                    // closing session anyway
                }
                p11.C_CloseSession(sessionHandle);
            } catch (Throwable exc) {
                // ignored
            }
        }
    }

    /**
     * Returns the slot ID to use. It polls for slots, returns a lone slot straight away and
     * otherwise asks the user to choose among the slots whose token info could be read.
     */
    public static long handleSlotSelection(PKCS11 p11) throws Pkcs11Exception {

        long[] slots;

        boolean onlySlotsWithTokens = true;

        try {

            slots = p11.C_GetSlotList(onlySlotsWithTokens);

            // The first list plus up to five retries one second apart gives six calls at most.
            // Retries after trials 0 to 2 ask only for slots with a token present, and those after
            // trials 3 and 4 ask for all slots.
            for (int trials = 0; trials < 5; trials++) {

                if (slots.length > 0) {
                    break;
                }

                // Once empty slots may be listed, C_GetTokenInfo can fail for them, and those
                // slots are skipped further down.
                if (trials == 3) {
                    log.info("handleSlotSelection: onlySlotsWithTokens = false");
                    onlySlotsWithTokens = false;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // executed without sleep then
                }

                slots = p11.C_GetSlotList(onlySlotsWithTokens);
            }

            log.info("PKCS#11 slots count: " + slots.length);

        } catch (PKCS11Exception e) {
            e.printStackTrace();
            throw new Pkcs11Exception("Nie udało się odczytać informacji o slotach PKCS#11 | " + e.getMessage());
        }

        if (slots.length == 0) {
            throw new Pkcs11Exception("Nie wykryto żadnego slotu PKCS#11");
        } else if (slots.length == 1) {
            // A single slot is returned without reading its token info, so an empty slot from the
            // unfiltered list can reach C_GetTokenInfo in the caller.
            return slots[0];
        } else {

            List<Pkcs11TokenInfo> infos = new ArrayList<>();

            // Slots whose token info can't be read are printed and skipped, so infos can be
            // shorter than slots.
            for (long slot : slots) {

                try {

                    CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(slot);

                    Pkcs11TokenInfo info = new Pkcs11TokenInfo(new String(tokenInfo.serialNumber).trim(), "", "",
                            new String(tokenInfo.label).trim());

                    info.setSlotIndex(slot);
                    infos.add(info);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            if (infos.size() == 0) {
                throw new Pkcs11Exception("Nie udało się odczytać informacji o żadnym z podłączonych urządzeń. Upewnij się czy połączenie użytej biblioteki PKCS#11 i urządzenia jest właściwe.");
            } else if (infos.size() == 1) {
                return infos.get(0).getSlotIndex();
            } else {

                Pkcs11Callbacks callbacks = new Pkcs11GuiCallbacks(infos);
                // The callback returns a position in infos, and setSlotIndex above maps that
                // position back to the real slot ID.
                int selectedIndex = callbacks.getPkcs11SlotCallback();

                Pkcs11TokenInfo tokenInfo = infos.get(selectedIndex);
                return tokenInfo.getSlotIndex();
            }
        }
    }

    /**
     * A byte[] maps each byte to the char with the same unsigned value, so byte 0xC3 becomes
     * U+00C3. A char[] is used as is, null gives an empty string and any other type throws.
     */
    private static String parseArray(Object o) {

        if (o == null) {
            return "";
        } else if (o instanceof byte[]) {
            final byte[] orig = (byte[]) o;
            final char[] converted = new char[orig.length];
            for (int i = 0; i < orig.length; i++) {
                converted[i] = (char) (orig[i] & 0xFF);
            }
            return new String(converted);
        } else if (o instanceof char[]) {
            return new String((char[]) o);
        } else {
            throw new RuntimeException("Błąd w trakcie przetwarzania danych: nieznany format");
        }
    }
}
