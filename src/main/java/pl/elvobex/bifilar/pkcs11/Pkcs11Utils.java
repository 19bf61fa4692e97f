package pl.elvobex.bifilar.pkcs11;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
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

	/**
	 * Reads slot and token info and every certificate on the chosen token, logging in with a PIN
	 * from a GUI prompt. Every failure is rethrown as Pkcs11Exception.
	 */
	public static Pkcs11TokenInfo getPkcs11Infos(String libraryPath, boolean getCerts) throws Pkcs11Exception {
		PKCS11 p11;

		// każdy błąd ładowania biblioteki zamieniamy na Pkcs11Exception
		try {
			// The library must export the standard C_GetFunctionList entry point. Load errors can
			// be Errors rather than Exceptions, hence the Throwable catch.
			p11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList", null, false);
		} catch (Throwable e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new Pkcs11Exception("Błąd biblioteki: ścieżka niepoprawna lub biblioteka niekompatybilna z urządzeniem PKCS#11 | " + e.getMessage());
		}

		// dla tpm2-pkcs11 pomijamy sloty z pustą etykietą
		boolean filterSlotWithEmptyLabel = false;
		if (libraryPath.contains("libtpm2_pkcs11")) {
			filterSlotWithEmptyLabel = true;
		}

		// This can block for about five seconds while waiting for slots, and can show a
		// slot-choice dialog.
		long slotIndex = handleSlotSelection(p11, filterSlotWithEmptyLabel);
		// Starts at 0 so the finally block can still try to log out and close when C_OpenSession
		// was never reached. Errors there are swallowed.
		long sessionHandle = 0;
		try {
			CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(slotIndex);
			CK_SLOT_INFO slotInfo = p11.C_GetSlotInfo(slotIndex);

			// PKCS#11 fixed-length text fields are blank-padded, so each one is trimmed.
			Pkcs11TokenInfo infos = new Pkcs11TokenInfo(new String(tokenInfo.serialNumber).trim(),
					new String(slotInfo.slotDescription).trim(),
					new String(slotInfo.manufacturerID).trim(),
					new String(tokenInfo.label).trim());
			log.info("token serial: " + infos.tokenSerial);
			log.info("token slot desc: " + infos.slotDescription);
			log.info("token manufacturerID: " + infos.manufacturerID);
			log.info("token label: " + infos.tokenLabel);

			// Without CKF_RW_SESSION the session is read-only, which is enough for reading
			// certificate attributes.
			sessionHandle = p11.C_OpenSession(slotIndex, PKCS11Constants.CKF_SERIAL_SESSION, null, null);

			SignatureCallbacks callbacks = new SignatureGuiCallbacks();
			String pin = callbacks.GetPasswordFromCallback();

			p11.C_Login(sessionHandle, PKCS11Constants.CKU_USER, pin.toCharArray());

			p11.C_FindObjectsInit(sessionHandle, new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)});
			// Handles come back in batches of up to 100. The loop ends on the first empty batch.
			long[] certificates = p11.C_FindObjects(sessionHandle, 100);
			
			while (certificates.length > 0) {
				for (long handle : certificates) {
					// Order matters: the code below reads index 0 as the label, 1 as the ID and 2
					// as the DER certificate.
					CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
							new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
							new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
							new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)
					};
					p11.C_GetAttributeValue(sessionHandle, handle, attrs);
					
					X509Certificate cert = Utils.buildCertFromBytes((byte[]) attrs[2].pValue);
					String subjectName = Utils.getOptionalCn(cert.getSubjectDN().getName());
					String issuerName = Utils.getOptionalCn(cert.getIssuerDN().getName());
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy KK:mm:ss z"); // KK - godzina 0-11, z - strefa czasowa
					String notBefore = sdf.format(cert.getNotBefore());
					String notAfter = sdf.format(cert.getNotAfter());
					// Takes the text after the first '=' in the attribute's toString form as the
					// hex ID.
					String hexId = attrs[1].toString().split("=")[1].toUpperCase().trim();

					Pkcs11CertInfo certInfo = new Pkcs11CertInfo(parseArray(attrs[0].pValue),
							parseArray(attrs[1].pValue),
							hexId,
							subjectName, issuerName, notBefore, notAfter);
					if (getCerts) {
						certInfo.setCertificate(Utils.getEnvelopedCertificate(cert));
					}
					infos.addCertInfo(certInfo);
				}
				
				certificates = p11.C_FindObjects(sessionHandle, 100);
			}
			// Ends the search before the session is closed in finally.
			p11.C_FindObjectsFinal(sessionHandle);
			log.info("certs count: " + infos.certs.size());
			return infos;
		} catch (Throwable e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			// String.valueOf keeps a null message from failing the switch. The whole message is
			// compared with the return-code names.
			switch (String.valueOf(e.getMessage())) {
				case "CKR_PIN_LEN_RANGE":
					throw new Pkcs11Exception("Długość wprowadzonego PINu jest niewłaściwa | " + e.getMessage());
				case "CKR_PIN_INCORRECT":
					throw new Pkcs11Exception("Wprowadzony PIN jest niepoprawny | " + e.getMessage());
				default:
					throw new Pkcs11Exception("Wystąpił problem w trakcie odczytu informacji z urządzenia PKCS#11 | " + e.getMessage());
			}
		} finally {
			// Logout has its own try so that C_CloseSession still runs when logout fails.
			try {
				try {
					p11.C_Logout(sessionHandle);
				} catch (Throwable t) {
				}
				p11.C_CloseSession(sessionHandle);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Polls C_GetSlotList up to five more times, one second apart, while it returns nothing. From
	 * the fourth retry on, slots without a token are included. An interrupt only cuts that sleep
	 * short.
	 */
	public static long handleSlotSelection(PKCS11 p11, boolean filterSlotWithEmptyLabel) throws Pkcs11Exception {
		boolean onlySlotsWithTokens = true;
		long[] slots;
		
		try {
			slots = p11.C_GetSlotList(onlySlotsWithTokens);
			int trials = 0;
			// czekamy na pojawienie się slotów; po trzech próbach szukamy także slotów bez tokenów
			while (trials < 5 && slots.length == 0) {
				if (trials == 3) {
					log.info("handleSlotSelection: onlySlotsWithTokens = false");
					onlySlotsWithTokens = false;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
				}
				slots = p11.C_GetSlotList(onlySlotsWithTokens);
				trials++;
			}
			log.info("PKCS#11 slots count: " + slots.length);
		} catch (PKCS11Exception ex) {
			log.log(Level.SEVERE, ex.getMessage(), ex);
			throw new Pkcs11Exception("Nie udało się odczytać informacji o slotach PKCS#11 | " + ex.getMessage());
		}

		if (slots.length == 0) {
			throw new Pkcs11Exception("Nie wykryto żadnego slotu PKCS#11");
		} else if (slots.length == 1) {
			// A single slot is returned as is, without reading its token or applying the
			// empty-label filter.
			return slots[0];
		} else {
			List<Pkcs11TokenInfo> infos = new ArrayList<>();
			for (long slot : slots) {
				try {
					CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(slot);
					String label = new String(tokenInfo.label).trim();
					
					// pomijamy sloty z pustą etykietą, jeśli włączono filtrowanie
					if (filterSlotWithEmptyLabel && label.isEmpty()) {
						continue;
					}
					
					Pkcs11TokenInfo info = new Pkcs11TokenInfo(new String(tokenInfo.serialNumber).trim(),
							"",
							"",
							label);
					info.setSlotIndex(slot);
					infos.add(info);
				} catch (Throwable t) {
					// A slot whose token info cannot be read is logged and left out of the choice.
					log.log(Level.SEVERE, t.getMessage(), t);
				}
			}
			
			if (infos.isEmpty()) {
				throw new Pkcs11Exception("Nie udało się odczytać informacji o żadnym z podłączonych urządzeń. Upewnij się czy połączenie użytej biblioteki PKCS#11 i urządzenia jest właściwe.");
			} else if (infos.size() == 1) {
				return infos.get(0).getSlotIndex();
			} else {
				Pkcs11Callbacks callbacks = new Pkcs11GuiCallbacks(infos);
				// The selection is an index into infos, which omits filtered or unreadable slots.
				// It does not index slots.
				int selectedIndex = callbacks.getPkcs11SlotCallback();
				Pkcs11TokenInfo tokenInfo = infos.get(selectedIndex);
				return tokenInfo.getSlotIndex();
			}
		}
	}

	/**
	 * Converts a label or ID attribute to text. Null gives "". Each byte maps to the char 0-255,
	 * e.g. 0xC3 -> 'Ã'. Any other type throws.
	 */
	private static String parseArray(Object o) {
		if(o == null) { return ""; };
		
		if (o instanceof char[]) {
			return new String((char[]) o);
		} if(o instanceof byte[]) {
			var orig = (byte[]) o;
			char[] converted = new char[orig.length];
			for(int i=0; i < orig.length; i++) {
			    converted[i] = (char)(orig[i] & 0xFF);
			}
			return new String(converted);
		} else {
			throw new RuntimeException("Błąd w trakcie przetwarzania danych: nieznany format");
		}
	}
}
