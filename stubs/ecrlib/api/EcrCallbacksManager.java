// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api;

public class EcrCallbacksManager {
    private final EcrCallbacks callbacks;

    public EcrCallbacksManager(EcrCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
