/*
 * Holds mutable settings for a WiFi network connection.
 */
package pl.com.cydavan.stx.enums

class WiFiData(
    var ssid: String,
    var dhcpActive: Boolean,
    var ipAddres: String,
    var ipMask: String,
    var ipGateway: String,
    var ipDns: String,
    var additionalDns: String,
    var password: String? = null
)
