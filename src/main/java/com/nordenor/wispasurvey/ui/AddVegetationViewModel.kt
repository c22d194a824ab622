/*
 * Backs a screen for adding a vegetation observation to the user's active field work. It holds
 * editable rows of dominant families and species, a free comment, and autocomplete suggestions
 * taken from a plant catalog read from an app asset. On creation it fetches the active field work
 * for the session user and then loads the catalog. Saving depends on that field work having
 * loaded, and does nothing otherwise. Each edit builds a new list and assigns it to the flow so
 * collectors get a fresh value, and saving writes the whole field work back with one new record
 * appended.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.location.Location
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordenor.wispasurvey.data.DominantFamily
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.PlantData
import com.nordenor.wispasurvey.data.PlantSpecies
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddVegetationViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)

    /**
     * Stays null until the init coroutine finishes its repository call, and saveVegetation gives
     * up while it is null.
     */
    private val _activeFieldWork = MutableStateFlow<FieldWork?>(null)
    val activeFieldWork = _activeFieldWork.asStateFlow()

    // Master list of all available plants
    private val _availablePlants = MutableStateFlow<List<PlantData>>(emptyList())

    /**
     * Both lists start with three blank rows whose ids 1..3 are one-based, while every method here
     * takes a zero-based list index.
     */
    val dominantFamilies = MutableStateFlow((1..3).map { DominantFamily(id = it, name = "", percentage = 0) })
    val selectedSpecies = MutableStateFlow((1..3).map { PlantSpecies(id = it, name = "", percentage = 0) })

    // State for autocomplete
    private val _focusedSpeciesIndex = MutableStateFlow<Int?>(null)
    /**
     * Holds the index of the species row being typed into, or null when none has focus, and drives
     * the suggestions below.
     */
    val focusedSpeciesIndex = _focusedSpeciesIndex.asStateFlow()

    private val _comment = MutableStateFlow("")
    val comment = _comment.asStateFlow()

    // The autocomplete suggestions
    val suggestions = combine(
        _focusedSpeciesIndex,
        selectedSpecies,
        _availablePlants
    ) { focusedIndex, species, plants ->
        if (focusedIndex == null || focusedIndex >= species.size) {
            // A null focus or an index past the end of the rows, for example after rows changed,
            // yields no suggestions.
            return@combine emptyList<PlantData>()
        }

        val inputText = species[focusedIndex].name
        // A blank row gives no suggestions, so focusing an empty field does not list the whole
        // catalog.
        if (inputText.isBlank()) {
            return@combine emptyList<PlantData>()
        }

        // Ignores case and treats 'ё' as 'е'
        val normalizedInput = inputText.lowercase().replace('ё', 'е')

        // For example, typing "Берёза" becomes "береза" and matches a Russian name containing
        // "берёза" written with either letter. Latin names are only lowercased. Only the first
        // five matches in catalog order are kept.
        plants.filter { plant ->
            // We normalize the russian_name and the latin_name before checking
            val russianMatch = plant.russian_name?.lowercase()?.replace('ё', 'е')?.contains(normalizedInput) == true
            val latinMatch = plant.latin_name?.lowercase()?.contains(normalizedInput) == true
            russianMatch || latinMatch
        }.take(5)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())


    /**
     * The field work is fetched before the catalog loads, so suggestions stay empty until both
     * calls are done.
     */
    init {
        viewModelScope.launch {
            _activeFieldWork.value = FieldWorkRepository.getActiveFieldWork(sessionManager.getUserId())
            loadPlants() // Load the plant database on startup
        }
    }

    private suspend fun loadPlants() {
        withContext(Dispatchers.IO) {
            try {
                // Reading runs on the IO dispatcher. A missing asset or malformed JSON is only
                // printed, which leaves the catalog empty and no suggestions ever show.
                getApplication<Application>().assets.open("plants.json").use { inputStream ->
                    val reader = InputStreamReader(inputStream)
                    // The TypeToken keeps the generic element type so Gson builds PlantData
                    // objects for the list.
                    val type = object : TypeToken<List<PlantData>>() {}.type
                    val plants: List<PlantData> = Gson().fromJson(reader, type)
                    _availablePlants.value = plants
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * An index past the end is ignored, and no row is added for it.
     */
    fun onSpeciesNameChanged(index: Int, name: String) {
        val currentList = selectedSpecies.value.toMutableList()
        if (index < currentList.size) {
            currentList[index] = currentList[index].copy(name = name)
            selectedSpecies.value = currentList
        }
    }

    fun onSpeciesFocusChanged(index: Int?) {
        _focusedSpeciesIndex.value = index
    }

    fun onPlantSelected(index: Int, plant: PlantData) {
        // With the device language set to English and a non-blank Latin name present, the Latin
        // name is used. Otherwise the Russian name is used, with a fixed placeholder when that is
        // null.
        val isEnglish = Locale.getDefault().language == "en"
        val displayName = if (isEnglish && !plant.latin_name.isNullOrBlank()) {
            plant.latin_name
        } else {
            plant.russian_name ?: "Без названия"
        }

        val currentList = selectedSpecies.value.toMutableList()
        if (index < currentList.size) {
            currentList[index] = currentList[index].copy(name = displayName)
            selectedSpecies.value = currentList
        }
    }

    /**
     * The row is replaced with a copy rather than changed in place, because the flow only emits
     * when a new list is assigned.
     */
    fun onFamilyNameChanged(index: Int, name: String) {
        val currentList = dominantFamilies.value.toMutableList()
        currentList[index] = currentList[index].copy(name = name)
        dominantFamilies.value = currentList
    }

    fun onFamilyPercentageChanged(index: Int, percentage: Int) {
        val currentList = dominantFamilies.value.toMutableList()
        currentList[index] = currentList[index].copy(percentage = percentage)
        dominantFamilies.value = currentList
    }

    fun onSpeciesPercentageChanged(index: Int, percentage: Int) {
        val currentList = selectedSpecies.value.toMutableList()
        currentList[index] = currentList[index].copy(percentage = percentage)
        selectedSpecies.value = currentList
    }

    fun addFamilyRow() {
        val currentList = dominantFamilies.value.toMutableList()
        // Using the size plus one keeps ids one-based, so after three rows the new row gets id 4.
        currentList.add(DominantFamily(id = currentList.size + 1))
        dominantFamilies.value = currentList
    }

    fun addSpeciesRow() {
        val currentList = selectedSpecies.value.toMutableList()
        currentList.add(PlantSpecies(id = currentList.size + 1))
        selectedSpecies.value = currentList
    }

    /**
     * Each call appends one more URI string to that row's photos, so photos accumulate across
     * calls.
     */
    fun onSpeciesPhotoAdded(index: Int, uri: Uri) {
        val currentList = selectedSpecies.value.toMutableList()
        val currentSpecies = currentList[index]
        val updatedPhotos = currentSpecies.photos.toMutableList()
        updatedPhotos.add(uri.toString())
        currentList[index] = currentSpecies.copy(photos = updatedPhotos)
        selectedSpecies.value = currentList
    }

    fun onCommentChanged(comment: String) {
        _comment.value = comment
    }

    fun saveVegetation(location: Location?, onComplete: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // If the field work has not loaded yet, nothing is saved and onComplete is never
            // called.
            val currentWork = _activeFieldWork.value ?: return@launch

            // Filter out empty rows before saving
            val finalFamilies = dominantFamilies.value.filter { it.name.isNotBlank() }
            // Rows with blank names are dropped along with any percentage or photos entered on
            // them.
            val finalSpecies = selectedSpecies.value.filter { it.name.isNotBlank() }

            // Without a location the record stores 0.0 for both coordinates and 0 for accuracy.
            // The meeting time is the moment of saving.
            val newVegetationRecord = Observation.Vegetation(
                dominantFamilies = finalFamilies,
                species = finalSpecies,
                meetingTime = Date(),
                timeZone = TimeZone.getDefault().id,
                latitude = location?.latitude ?: 0.0,
                longitude = location?.longitude ?: 0.0,
                locationAccuracy = location?.accuracy ?: 0.0f,
                comment = _comment.value
            )

            // The record is appended to a copy of the observations, and the field work is replaced
            // through a copy, not changed in place.
            val updatedObservations = currentWork.observations.toMutableList().apply {
                add(newVegetationRecord)
            }

            val updatedFieldWork = currentWork.copy(observations = updatedObservations)
            FieldWorkRepository.updateFieldWork(updatedFieldWork)

            // The callback switches to the main thread so it can safely update the UI after the
            // repository write returns.
            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
    }
}
