/*
 * Models three kinds of survey record (an animal sighting, a vegetation record and a named survey
 * object) as subtypes of one sealed class, so a `when` over Observation covers exactly these
 * cases. Each subtype overrides the shared position, accuracy, time, comment and deletion fields
 * and adds its own data. Defaults give every new record a fresh random UUID as localId, the
 * current time, zero coordinates and a not-deleted state.
 */
package com.nordenor.wispasurvey.data

import java.util.Date
import java.util.TimeZone
import java.util.UUID

sealed class Observation {
    abstract val localId: String
    abstract val latitude: Double
    abstract val longitude: Double
    abstract val locationAccuracy: Float
    /**
     * Date holds an instant without a zone; each subtype stores a timeZone ID string beside it.
     */
    abstract val meetingTime: Date
    abstract val comment: String
    /**
     * Kept apart from isDeleted; the defaults are null and false, and no code here derives one
     * from the other.
     */
    abstract val deleted: Int?
    abstract val isDeleted: Boolean

    /**
     * timeZone has no default here, so every caller must pass it; distance, azimuth and behavior
     * stay null unless given.
     */
    data class Animal(
        override val localId: String = UUID.randomUUID().toString(),
        val species: String,
        val russianName: String,
        val latinName: String,
        val distance: Double? = null,
        val azimuth: Double? = null,
        val behavior: Behavior? = null,
        val photos: List<String> = emptyList(),
        val quantity: AnimalQuantity = AnimalQuantity(),
        override val meetingTime: Date = Date(),
        val timeZone: String,
        override val latitude: Double = 0.0,
        override val longitude: Double = 0.0,
        override val locationAccuracy: Float = 0f,
        override val comment: String = "",
        override val isDeleted: Boolean = false,
        override val deleted: Int? = null
    ) : Observation()

    /**
     * As with Animal, timeZone must be passed explicitly.
     */
    data class Vegetation(
        override val localId: String = UUID.randomUUID().toString(),
        val dominantFamilies: List<DominantFamily> = emptyList(),
        val species: List<PlantSpecies> = emptyList(),
        override val meetingTime: Date = Date(),
        val timeZone: String,
        override val latitude: Double = 0.0,
        override val longitude: Double = 0.0,
        override val locationAccuracy: Float = 0f,
        override val comment: String = "",
        override val isDeleted: Boolean = false,
        override val deleted: Int? = null
    ) : Observation()

    /**
     * Only this subtype defaults timeZone, to the JVM's default zone ID at construction, and id
     * defaults to 0.
     */
    data class SurveyObject(
        override val localId: String = UUID.randomUUID().toString(),
        val id: Int = 0,
        val name : String = "",
        val photos: List<String> = emptyList(),
        override val meetingTime: Date = Date(),
        val timeZone: String = TimeZone.getDefault().id,
        override val latitude: Double = 0.0,
        override val longitude: Double = 0.0,
        override val locationAccuracy: Float = 0f,
        override val comment: String = "",
        override val isDeleted: Boolean = false,
        override val deleted: Int? = null
    ) : Observation()
}
