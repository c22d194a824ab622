/*
 * Holds an id, a name and a percentage, each defaulting to zero or empty.
 */
package com.nordenor.wispasurvey.data

data class DominantFamily(
    var id: Int = 0,
    var name: String = "",
    var percentage: Int = 0
)
