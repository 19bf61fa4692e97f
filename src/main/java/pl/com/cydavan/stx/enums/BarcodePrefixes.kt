package pl.com.cydavan.stx.enums

class BarcodePrefixes {
    var quality =  Array<String>(5){""}
    var value = Array<String>(5){""}
}
