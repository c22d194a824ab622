package com.nordenor.wispasurvey.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.UUID

/**
 * Writes the concrete class name into a "type" property and uses it, or field shape, to pick the
 * Observation subtype on read.
 */
class ObservationAdapter : JsonSerializer<Observation>, JsonDeserializer<Observation> {

    override fun serialize(src: Observation, typeOfSrc: java.lang.reflect.Type, context: JsonSerializationContext): JsonElement {
        // A fresh Gson is used so this adapter is not invoked again on the same value; it writes
        // dates in the format that the readers parse.
        val jsonObject = GsonBuilder().setDateFormat("MMM d, yyyy HH:mm:ss").create().toJsonTree(src).asJsonObject
        jsonObject.addProperty("type", src.javaClass.name)
        return jsonObject
    }

    override fun deserialize(json: JsonElement, typeOfT: java.lang.reflect.Type, context: JsonDeserializationContext): Observation {
        val jsonObject = json.asJsonObject

        // Проверка на null перед обработкой элементов
        if (!jsonObject.has("localId") || jsonObject.get("localId").isJsonNull) {
            // Records without a localId get a random one on every read, so the same JSON yields a
            // different id each time.
            jsonObject.addProperty("localId", UUID.randomUUID().toString()) // Генерация нового UUID
        }

        // Конвертация значения "deleted" из строки в число (если это строка)
        if (jsonObject.has("deleted")) {
            val deletedElement = jsonObject.get("deleted")
            // Any string value of "deleted" becomes 1, whatever text it held; numeric values are
            // left unchanged.
            if (deletedElement.isJsonPrimitive && deletedElement.asJsonPrimitive.isString) {
                jsonObject.remove("deleted")
                jsonObject.addProperty("deleted",1)
            }
        }

        // Получаем значение типа из JSON-сообщения
        val type = jsonObject["type"] ?: run {
            // Определяем тип объекта на основе уникальных полей
            return when {
                // The order matters: a record with dominantFamilies is Vegetation even if it also
                // has quantity or name.
                jsonObject.has("dominantFamilies") -> context.deserialize<Observation>(jsonObject, Observation.Vegetation::class.java)
                jsonObject.has("quantity") || jsonObject.has("behavior") -> context.deserialize<Observation>(jsonObject, Observation.Animal::class.java)
                // name is checked last because it is the least specific field.
                jsonObject.has("name") -> context.deserialize<Observation>(jsonObject, Observation.SurveyObject::class.java)
                else -> throw JsonParseException("Не удалось определить тип наблюдения")
            }
        }

        val className = type.asString // Извлекаем имя класса из поля "type"
        return try {
            // The class is loaded without running its static initializers.
            val clazz = Class.forName(className, false, Observation::class.java.classLoader) // Загружаем класс по имени
            // Rejects names that load but are not Observation subtypes.
            if (!Observation::class.java.isAssignableFrom(clazz)) {
                throw JsonParseException("Недопустимый тип наблюдения: $className")
            }
            context.deserialize<Observation>(jsonObject, clazz) // Десериализуем объект в указанный класс
        } catch (e: Exception) {
            // A missing class, a wrong subtype and a failure inside deserialize are all rethrown
            // under the same message, with the cause kept.
            throw JsonParseException("Ошибка загрузки класса: $className", e) // Обработка ошибок
        }
    }
}
