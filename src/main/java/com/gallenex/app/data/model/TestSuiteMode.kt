/*
 * Defines each test suite mode as an id paired with an HDR setting and an LNR setting.
 */
package com.gallenex.app.data.model

enum class TestSuiteMode(
    val id: String,
    val hdrMode: String,
    val lnrMode: String,
) {
    /**
     * Only BASELINE switches both settings off; each other entry turns on exactly one of the two.
     */
    BASELINE("baseline", "off", "off"),
    HDR_LOW("hdr_low", "low", "off"),
    HDR_MEDIUM("hdr_medium", "medium", "off"),
    HDR_STRONG("hdr_strong", "strong", "off"),
    LNR_CLASSIC("lnr_classic", "off", "classic"),
    LNR_FUSION("lnr_fusion", "off", "fusion"),
    ;

    companion object {
        val ALL = entries.toList()
    }
}
