/*
 * Numbers the scale protocols consecutively from 0 through 6, so that a stored code converts back
 * to its constant.
 */
package pl.com.cydavan.stx.enums

enum class ScaleProtocol(internal val value: Int) {
    CydavanPrimaOrPrimaK(0),
    AngelAP115xxPODST(1),
    AngelAP115xxROZSZ(2),
    Aster1200(3),
    Aster9600(4),
    Turkus(5),
    Medesa(6);

    companion object {
        /**
         * Any code outside 0 to 6 throws an Exception rather than returning null.
         */
        internal fun getFromValue(value: Int): ScaleProtocol {
            for (it in ScaleProtocol.values()) {
                if(it.value == value) return it
            }
            throw Exception("ScaleProtocol UnKnown value")
        }
    }
}
