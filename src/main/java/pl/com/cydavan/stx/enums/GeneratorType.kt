/*
 * Generator kinds with numeric codes; the only kind is Main, with code 1.
 */
package pl.com.cydavan.stx.enums

enum class GeneratorType(val value: Int) {
    Main(1)
}
