/*
 * Mutable plant entry with a percentage and photo path list.
 */
package com.nordenor.wispasurvey.data

data class PlantSpecies(
    var id: Int = 0,
    var name: String = "",
    var percentage: Int = 0,
    var photos: List<String> = emptyList()
)
