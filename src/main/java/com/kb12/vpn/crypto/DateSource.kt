/*
 * Integer-coded date sources; fromInt returns LOCAL for any unknown code.
 */
package com.kb12.vpn.crypto

enum class DateSource(val value: Int) {
    LOCAL(0),
    NETWORK(1);

    companion object {
        fun fromInt(v: Int): DateSource = values().firstOrNull { it.value == v } ?: LOCAL
    }
}
