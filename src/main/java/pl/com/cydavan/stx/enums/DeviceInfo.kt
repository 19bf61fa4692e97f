/*
 * Holds device identification as separate values: the model, firmware, hardware and subsystem
 * names and numbers. Each field is filled through its own setter. Only modelName can be read from
 * outside; every other field is private and has no getter here.
 */
package pl.com.cydavan.stx.enums

class DeviceInfo {
    /**
     * Stays empty until setModelName runs.
     */
    var modelName: String = ""
        private set
    private var fMCUName = ""
    private var fMCUNumber = 0
    private var additionalIdentificationInfo = ""
    private var fatFS = ""
    private var rTOS = ""
    private var hW = ""
    private var subGroup = ""
    private var group = ""
    private var firmVersionNumber = 0
    private var firmVersionName = ""
    private var modelNumber = 0

    fun setFMCUName(v: String) { fMCUName = v }
    fun setFMCUNumber(v: Int) { fMCUNumber = v }
    fun setAdditionalIdentificationInfo(v: String) { additionalIdentificationInfo = v }
    fun setFatFS(v: String) { fatFS = v }
    fun setRTOS(v: String) { rTOS = v }
    fun setHW(v: String) { hW = v }
    fun setSubGroup(v: String) { subGroup = v }
    fun setGroup(v: String) { group = v }
    fun setFirmVersionNumber(v: Int) { firmVersionNumber = v }
    fun setFirmVersionName(v: String) { firmVersionName = v }
    fun setModelName(v: String) { modelName = v }
    fun setModelNumber(v: Int) { modelNumber = v }
}
