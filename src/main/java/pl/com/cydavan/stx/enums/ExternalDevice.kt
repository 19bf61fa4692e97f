/*
 * Settings of one external device: serial line parameters, scale number and protocol, and a unique
 * identifier.
 */
package pl.com.cydavan.stx.enums

class ExternalDevice(
    var name: String,
    var type: ExternalDeviceType,
    var baudRate: Int,
    var dataBits: DataBits,
    var parity: Parity,
    var stopBits: StopBits,
    var scaleNuber: Int,
    var scaleProtocol: ScaleProtocol,
    var uniquNumber: String
)
