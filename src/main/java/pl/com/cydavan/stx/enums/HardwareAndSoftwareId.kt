/*
 * Pair of hardware and software identifier strings, both read-only.
 */
package pl.com.cydavan.stx.enums

class HardwareAndSoftwareId(val hardwareId: String, val softwareId: String)
