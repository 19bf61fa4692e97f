// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api;

import ecrlib.api.enums.EcrTerminalStatus;

/**
 * Callbacks for terminal status and log lines, and for prompts that return entered text, a yes/no
 * answer or a chosen index.
 */
public interface EcrCallbacks {
    void handleStatusChange(EcrTerminalStatus status);

    void handleCommLog(String log);

    void handleBusLog(String log);

    void handleDevLog(String log);

    String getAmount(String promptText, int exactLen, int maxLen);

    String getCashbackAmount(String promptText, int exactLen, int maxLen);

    String getUserData(String promptText, int exactLen, int maxLen, EcrCallbackDataInput cdi);

    String getAuthorizationCode(String promptText, int exactLen, int maxLen);

    void showPromptScreen(String promptText);

    void showOkScreen(String promptText);

    void waitForCardRemoval(String promptText);

    boolean showYesNoScreen(String promptText);

    boolean waitForPin(String promptText);

    boolean waitForCard(String promptText);

    boolean askForSignature(String promptText);

    boolean askForCopy(String promptText);

    int askForSelection(String[] options, String promptText);

    int askForCurrency(String[] currencies);
}
