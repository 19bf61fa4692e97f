/*
 * Mutable holder for one TPM status report. TpmDataSource.parseRawTpmDataString fills it through
 * the setters, and every field is set there before the object is returned. Until a setter runs,
 * fields keep Java defaults: false, 0 or null. It has no validation, equality or copying logic, so
 * any caller holding a reference can change its values.
 */
package pl.elvobex.bifilar.tpm.tpmData;

public class TpmData {
    /**
     * In TpmDataSource this and the next two flags come from the "*_InitialValue" entries and are
     * true only when that text equals "true", ignoring case.
     */
    private boolean enabled;
    private boolean activated;
    private boolean owned;
    /**
     * Parsed as a decimal long by TpmDataSource, kept apart from the textual manufacturerIdTxt.
     */
    private long manufacturerId;
    private String manufacturerIdTxt;
    private String manufacturerVersion;
    private String manufacturerVersionFull20;
    private String manufacturerVersionInfo;
    private String physicalPresenceVersionInfo;
    private String specVersion;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public long getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(long manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getManufacturerIdTxt() {
        return manufacturerIdTxt;
    }

    public void setManufacturerIdTxt(String manufacturerIdTxt) {
        this.manufacturerIdTxt = manufacturerIdTxt;
    }

    public String getManufacturerVersion() {
        return manufacturerVersion;
    }

    public void setManufacturerVersion(String manufacturerVersion) {
        this.manufacturerVersion = manufacturerVersion;
    }

    public String getManufacturerVersionFull20() {
        return manufacturerVersionFull20;
    }

    public void setManufacturerVersionFull20(String manufacturerVersionFull20) {
        this.manufacturerVersionFull20 = manufacturerVersionFull20;
    }

    public String getManufacturerVersionInfo() {
        return manufacturerVersionInfo;
    }

    public void setManufacturerVersionInfo(String manufacturerVersionInfo) {
        this.manufacturerVersionInfo = manufacturerVersionInfo;
    }

    public String getPhysicalPresenceVersionInfo() {
        return physicalPresenceVersionInfo;
    }

    public void setPhysicalPresenceVersionInfo(String physicalPresenceVersionInfo) {
        this.physicalPresenceVersionInfo = physicalPresenceVersionInfo;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with one "name=value" per line for logging or display; string
        // fields are wrapped in single quotes, so an unset field prints as 'null', e.g.
        // specVersion='null'.
        return "TpmData {" + "\n" +
                "enabled=" + enabled + "\n" +
                "activated=" + activated + "\n" +
                "owned=" + owned + "\n" +
                "manufacturerId=" + manufacturerId + "\n" +
                "manufacturerIdTxt='" + manufacturerIdTxt + '\'' + "\n" +
                "manufacturerVersion='" + manufacturerVersion + '\'' + "\n" +
                "manufacturerVersionFull20='" + manufacturerVersionFull20 + '\'' + "\n" +
                "manufacturerVersionInfo='" + manufacturerVersionInfo + '\'' + "\n" +
                "physicalPresenceVersionInfo='" + physicalPresenceVersionInfo + '\'' + "\n" +
                "specVersion='" + specVersion + '\'' + "\n" +
                '}';
    }
}
