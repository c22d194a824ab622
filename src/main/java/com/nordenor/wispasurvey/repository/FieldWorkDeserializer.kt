package com.nordenor.wispasurvey.repository

import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.ObservationAdapter
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

/**
 * Normalizes a FieldWork payload whose "deleted" field may arrive as a string, then parses it with
 * a Gson that lacks this deserializer.
 */
class FieldWorkDeserializer : JsonDeserializer<FieldWork> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FieldWork {
        // Throws if the element is not a JSON object, so null or array payloads fail here.
        val jsonObject = json.asJsonObject

        // Handle 'deleted' being sent as a String instead of a number
        if (jsonObject.has("deleted")) {
            val deletedElement = jsonObject.get("deleted")
            // Numeric or boolean "deleted" values pass through unchanged; only strings are
            // rewritten.
            if (deletedElement.isJsonPrimitive && deletedElement.asJsonPrimitive.isString) {
                // Any string value is treated as deleted and replaced by 1
                jsonObject.remove("deleted")
                // Even an empty string or "0" becomes 1 here.
                jsonObject.addProperty("deleted", 1)
            }
        }

        // Separate Gson without this deserializer, so parsing FieldWork here does not recurse
        val fieldGson = GsonBuilder()
            .registerTypeAdapter(Observation::class.java, ObservationAdapter())
            .setDateFormat("MMM d, yyyy HH:mm:ss")
            .create()

        // Must match NetworkModule's date format, or dates parse differently when nested.
        return fieldGson.fromJson(jsonObject, FieldWork::class.java)
    }
}
