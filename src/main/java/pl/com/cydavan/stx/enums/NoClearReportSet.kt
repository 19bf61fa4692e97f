package pl.com.cydavan.stx.enums

/**
 * Raporty które nie zerują drukarki
 */
class NoClearReportSet{
    /**
     * Every flag starts false, so a new set selects no report at all.
     */
    var financial: Boolean = false //raport finansowy
    var detailSale: Boolean = false // szczegułowy sprzedaż
    var saleByDepartment: Boolean = false // sprzedaż towarów wg działów
    var returnPackage: Boolean = false // raport paczek zwrotu sprzedaży
    var currentClerkState: Boolean = false //raport bierzący stanowisk kasjerskich
}
