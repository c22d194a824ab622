package com.nordenor.wispasurvey.data

/**
 * One row of a species asset: level is "species" or "subspecies"; a subspecies names its species'
 * latin_name in parent_species.
 */
data class SpeciesData(
    val russian_name: String? = null,
    val latin_name: String? = null,
    val level: String? = null,
    val parent_species: String? = null
)
