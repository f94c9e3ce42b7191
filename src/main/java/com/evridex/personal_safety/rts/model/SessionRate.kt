/*
 * Stores a sampling or syncing interval as an amount, a unit label and its length in seconds.
 */
package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep

@Keep
data class SessionRate(
    val time: Long? = null,
    val unit: String? = null,
    val inSec: Long? = null
) {
    constructor(time: Long, unit: RateUnit, inSec: Long) : this(time, unit.value, inSec)

    companion object {
        // Puts the same value in both fields: ofSeconds(60) gives time 60, unit "sec" and inSec
        // 60.
        fun ofSeconds(rate: Long): SessionRate {
            return SessionRate(rate, RateUnit.Second, rate)
        }
    }

    enum class RateUnit(val value: String) {
        Second("sec"),
        Minute("min"),
        Hour("hour");
    }
}
