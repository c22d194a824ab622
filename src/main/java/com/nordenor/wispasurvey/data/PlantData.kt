/*
 * Optional plant names and class, each defaulting to null.
 */
package com.nordenor.wispasurvey.data

data class PlantData (val russian_name: String? = null,
                      val latin_name: String? = null,
                      val `class`: String? = null
                      )
