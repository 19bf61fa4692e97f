/*
 * Maps each clerk permission to the single character that stands for it, and turns such a
 * character back into its permission by a linear search over the constants. Each character appears
 * in only one constant, so the mapping runs both ways without ambiguity. Lookups that find no
 * match throw rather than return null.
 */
package pl.com.cydavan.stx.enums

import pl.com.cydavan.stx.exceptions.CydavanDrException

enum class ClerkKindPermission(internal val stxNum: Char){
    Sale(' '),
    EndOfCurrentShiftReport('!'),
    CurrentClerkStateReport('"'),
    PayIn('#'),
    PayOut('$'),
    ReportCollection('%'),
    ReceiptItemCancel('&'),
    ReceiptInvoiceCancel('\''),
    AnyDiscount('(' ),
    PredefinedDiscount(')' ),
    AnySurcharge('*' ),
    PredefinedSurcharge('+' ),
    AdmissionToTheFunction('/'),
    OpenDrawer('.'),
    ManagerMenu('0'),
    ServiceMenu('1'),
    DailyReport('2'),
    FinancialReport('3'),
    ClearDetailSaleReport('4'),
    DetailSaleReport('5'),
    ClearReturnPackageReport('6'),
    ReturnPackageReport('7'),
    ClearSaleByDepartmentReport('8'),
    SaleByDepartmentNumber('9'),
    EndOfShiftReport(':' ),
    ClerkStateReport(';' ),
    ClearAllClerksReport('@' ),
    AllClerksReport('A' ),
    CurrentHourReport('B' ),
    LastHourReport('C' ),
    PeriodicReport('F' ),
    ArticleDefinitionReport('I' ),
    ConfigurationReport('J' ),
    ArticleDefinition('K' ),
    PriceChange('L' ),
    SalesmanChoose('M' ),
     ChangeCurrency('N' ),
    ChangeBasicCurrency('O'),
    ConfigurationMenu('P'),
    SettingsMenu('R' ),
    ChangeClerk('S' ),
    ChangeClerkType('T'),
    ChangeClock('U'),
    ChangeTax('V'),
    ChangeHWSettings('W'),
    EJReport('X'),
    ChangeEJSettings('Y' ),
    UsbMenu('Z'),
    ReprintBill('['),
    CancelBill('\\'),
    Invoice('^' ),
    AutoUpdate('_'),
    EJDisplay('`' ),
    MPlatform('a' ),
    SalesmanDefinition('b' ),
    DiscountCardDefinition('c'),
    DiscountCardAdd('d' );

    companion object {
       /**
        * Scans the constants in declaration order and returns the first whose character equals
        * num. Because every character is unique, that is the only match, e.g. '0' gives
        * ManagerMenu and ' ' gives Sale.
        */
       internal fun getPermissionByDescriptyor(num: Char): ClerkKindPermission {
            for (it in values()) {
                if (it.stxNum == num) {
                    return it
                }
            }
            // Any character held by no constant ends here with CydavanDrException, code 1, with
            // the character in the message; the method never returns null.
            throw CydavanDrException(1, "Unknown value ${num}")
        }
    }
}
