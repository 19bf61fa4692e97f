// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum EcrStatus {
    ECR_OK, ECR_TIMEOUT, ECR_FAIL, ECR_ARGUMENT_INVALID
}
