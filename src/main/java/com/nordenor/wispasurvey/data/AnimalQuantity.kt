/*
 * Holds four mutable integer counts, each defaulting to zero.
 */
package com.nordenor.wispasurvey.data

data class AnimalQuantity(
    var male: Int = 0,
    var female: Int = 0,
    var juvenile: Int = 0,
    var undetermined: Int = 0
)
