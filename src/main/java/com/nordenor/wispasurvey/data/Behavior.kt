/*
 * A fixed set of four behaviour values, ordered as declared.
 */
package com.nordenor.wispasurvey.data

enum class Behavior {
    RUNNING_AWAY,
    GRAZING,
    DEAD,
    OTHER
}
