/*
 * Converts Room column values to and from Kotlin types. Dates become epoch-millisecond longs and
 * back, and observation lists become JSON text through Gson with a custom Observation adapter.
 */
package com.nordenor.wispasurvey.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
    /**
     * Dates nested in observations are written in this text pattern, not as milliseconds.
     */
    private val gson: Gson = GsonBuilder().registerTypeAdapter(Observation::class.java, ObservationAdapter())
        .setDateFormat("MMM d, yyyy HH:mm:ss")
        .create()

    @TypeConverter
    fun fromObservationList(value: List<Observation>?): String {
        // Null is stored as an empty JSON array, which reads back as an empty list.
        if (value == null) {
            return "[]"
        }
        val listType = object : TypeToken<List<Observation>>() {}.type
        return gson.toJson(value, listType)
    }

    @TypeConverter
    fun toObservationList(value: String): MutableList<Observation> {
        // Blank text gives an empty list, since Gson would return null here.
        if (value.isBlank()) {
            return ArrayList()
        }
        val listType = object : TypeToken<List<Observation>>() {}.type
        return gson.fromJson(value, listType)
    }
}
