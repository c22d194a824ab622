/*
 * Two map formats, vector and satellite, that select which file suffix applies.
 */
package com.nordenor.wispasurvey.ui

enum class MapCategory {
    VECTOR, SATELLITE
}
