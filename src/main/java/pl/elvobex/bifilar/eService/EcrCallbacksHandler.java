/*
 * Implements the payment library's terminal callbacks with fixed answers: every log, status and
 * screen notification is ignored, and every question the terminal asks is answered at once without
 * any user interaction.
 */
package pl.elvobex.bifilar.eService;

import ecrlib.api.EcrCallbackDataInput;
import ecrlib.api.EcrCallbacks;
import ecrlib.api.enums.EcrTerminalStatus;

public class EcrCallbacksHandler implements EcrCallbacks {
    public EcrCallbacksHandler() {}

    public void handleStatusChange(EcrTerminalStatus ecrTerminalStatus) {}

    public void handleCommLog(String log) {}

    public void handleBusLog(String log) {}

    public void handleDevLog(String log) {}

    /**
     * Amount, cashback, user-data and authorization-code prompts all return null, so no value is
     * supplied whatever exactLen and maxLen ask for.
     */
    public String getAmount(String promptText, int exactLen, int maxLen) {
        return null;
    }

    public String getCashbackAmount(String promptText, int exactLen, int maxLen) {
        return null;
    }

    public String getUserData(String promptText, int exactLen, int maxLen, EcrCallbackDataInput cdi) {
        return null;
    }

    public void showPromptScreen(String promptText) {}

    public void showOkScreen(String promptText) {}

    /**
     * Yes/no, PIN, card, signature and copy waits all answer false immediately.
     */
    public boolean showYesNoScreen(String promptText) {
        return false;
    }

    public boolean waitForPin(String promptText) {
        return false;
    }

    public boolean waitForCard(String promptText) {
        return false;
    }

    public boolean askForSignature(String promptText) {
        return false;
    }

    public boolean askForCopy(String promptText) {
        return false;
    }

    /**
     * Selection and currency choices return 0 regardless of the options passed in.
     */
    public int askForSelection(String[] strings, String promptText) {
        return 0;
    }

    public void waitForCardRemoval(String promptText) {}

    public int askForCurrency(String[] strings) {
        return 0;
    }

    public String getAuthorizationCode(String promptText, int exactLen, int maxLen) {
        return null;
    }
}
