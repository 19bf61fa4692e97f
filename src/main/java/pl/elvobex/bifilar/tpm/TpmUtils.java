/*
 * Holds the helpers for the TPM certification path: building the key name passed to the native
 * layer, and loading the native JNI library on which every TpmJniInterface call depends.
 */
package pl.elvobex.bifilar.tpm;

import java.util.logging.Level;
import java.util.logging.Logger;

import pl.elvobex.bifilar.app.RuntimeVars;
import pl.elvobex.bifilar.misc.Utils;

public class TpmUtils {
    private static final Logger log = Logger.getLogger(TpmUtils.class.getName());


    /**
     * Plain concatenation with no validation, e.g. userName "user" and pin "1234" give "user
     * (ELVOBEX_1234)"; a null argument appears as the text "null".
     */
    public static String buildKeyName(String userName, String pin) {
        return userName + " (ELVOBEX_" + pin + ")";
    }

    /**
     * Must run before any TpmJniInterface call; on any platform other than 64-bit Windows it does
     * nothing and RuntimeVars.tpmLibraryLoaded keeps its previous value.
     */
    public static void loadTpmJniDll() {
        if (Utils.IS_WINDOWS_OS && Utils.IS_X86_64) {
            try {
                System.loadLibrary("ht_tpm_jni");
                // Set only after loadLibrary succeeds, so the flag stays unset on every failure
                // path below.
                RuntimeVars.tpmLibraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                // A link failure is treated as recoverable: the user sees a dialog, the app keeps
                // running and TPM certification stays unavailable.
                Utils.tryShowDialog("Błąd podczas wczytywania ht_tpm_jni; prawdopodobna przyczyna: brak bibliotek Microsoft Visual C++ Redistributable w systemie; Aby certyfikacja z TPM była możliwa należy zainstalować wymagane biblioteki i uruchomić ponownie program BIFILAR.");
            } catch (Throwable e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                Utils.tryShowDialog(String.format("Wystąpił nieoczekiwany błąd: %s", e));
                // Any other failure while loading ends the JVM with status -1.
                System.exit(-1);
            }
        }
    }
}
