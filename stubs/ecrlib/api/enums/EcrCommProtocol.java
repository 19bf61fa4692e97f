// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum EcrCommProtocol {
    PROTOCOL_ESERVICE
}
