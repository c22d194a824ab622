/*
 * Holds the form state for recording one animal sighting as StateFlows that the screen collects,
 * each on*Changed setter overwriting one flow. A species list read from a JSON asset by
 * loadSpecies is combined with the typed text to build grouped species and subspecies suggestions.
 * The azimuth follows the live compass through updateLiveAzimuth until it is locked or typed by
 * hand. saveAnimal needs the active field work, loaded in init, and a selected species; it appends
 * a new Observation.Animal to that field work and passes the copy to FieldWorkRepository. Counts,
 * distance and azimuth stay strings until save parses them.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.location.Location
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordenor.wispasurvey.data.AnimalQuantity
import com.nordenor.wispasurvey.data.Behavior
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.data.SpeciesData
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class AddAnimalViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)

    private val _activeFieldWork = MutableStateFlow<FieldWork?>(null)
    val activeFieldWork = _activeFieldWork.asStateFlow()

    private val _allSpecies = MutableStateFlow<List<SpeciesData>>(emptyList())
    private val _speciesInput = MutableStateFlow("")
    val speciesInput = _speciesInput.asStateFlow()
    private val _selectedSpeciesData = MutableStateFlow<SpeciesData?>(null)
    val selectedSpeciesData = _selectedSpeciesData.asStateFlow()
    private val _comment = MutableStateFlow("")
    val comment = _comment.asStateFlow()
    private val _maleCount = MutableStateFlow("0")
    val maleCount = _maleCount.asStateFlow()
    private val _femaleCount = MutableStateFlow("0")
    val femaleCount = _femaleCount.asStateFlow()
    private val _juvCount = MutableStateFlow("0")
    val juvCount = _juvCount.asStateFlow()
    private val _undefCount = MutableStateFlow("0")
    val undefCount = _undefCount.asStateFlow()
    private val _distance = MutableStateFlow("")
    val distance = _distance.asStateFlow()
    private val _azimuth = MutableStateFlow("")
    val azimuth = _azimuth.asStateFlow()
    private val _isAzimuthLocked = MutableStateFlow(false)
    val isAzimuthLocked = _isAzimuthLocked.asStateFlow()
    private val _isManualInput = MutableStateFlow(false)
    val isManualInput = _isManualInput.asStateFlow()
    private val _selectedBehavior = MutableStateFlow(Behavior.GRAZING)
    val selectedBehavior = _selectedBehavior.asStateFlow()
    private val _photos = MutableStateFlow<List<String>>(emptyList())
    val photos = _photos.asStateFlow()

    /**
     * Recomputes whenever the input or the species list changes, and stops collecting 5 seconds
     * after the last subscriber leaves. Blank input yields no suggestions.
     */
    val suggestions: StateFlow<List<SpeciesData>> = combine(_speciesInput, _allSpecies) { input, rawAll ->
        if (input.isBlank()) return@combine emptyList()

        // Only the Russian name and the query are normalized this way, so typing "Ёж" becomes "еж"
        // and matches either spelling. The Latin name is only lowercased.
        fun String.normalized() = lowercase().replace('ё', 'е')
        val query = input.normalized()

        // Убираем nullы сразу
        val all = rawAll.filterNotNull()

        // 1. Найти все подходящие виды и подвиды
        val matches = all.filter { s ->
            s.russian_name?.normalized()?.contains(query) == true || s.latin_name?.lowercase()?.contains(query) == true
        }


        // 2. Получить нужные parent_species (из найденных)
        val parentLatinNames = matches.mapNotNull {
            // A matching subspecies is grouped under its parent's Latin name, and a matching
            // species under its own. Empty names are dropped.
            if (it.level == "subspecies") it.parent_species else it.latin_name
        }.filter { it.isNotEmpty() }.toSet()
        // 3. Прогнать алгоритм построения секций
        val result = mutableListOf<SpeciesData>()
        // Parents whose Russian name matches come first, and the stable sort keeps list order
        // among ties. Parents matched only through a subspecies or the Latin name follow. The cap
        // is 10 parents, not 10 rows.
        val selectedParents = all.filter { s ->
            s.level == "species" && parentLatinNames.contains(s.latin_name)
        }.sortedByDescending { s ->
            s.russian_name?.normalized()?.contains(query) == true
        }.take(10)

        // Each parent is followed by all its subspecies, including ones that did not match the
        // query.
        for (parent in selectedParents) {
            result.add(parent)
            result.addAll(all.filter { it.level == "subspecies" && it.parent_species == parent.latin_name })
        }

        // Falls back to raw matches when no species-level parent exists in the list, for example a
        // subspecies whose parent_species has no entry.
        if (result.isEmpty()) matches.take(10) else result
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Fetches the active field work for the stored user id. Until this finishes with a non-null
     * value, saveAnimal does nothing.
     */
    init { viewModelScope.launch { 
        _activeFieldWork.value = FieldWorkRepository.getActiveFieldWork(sessionManager.getUserId()) 
    } 
    }

    /**
     * The country is compared case-insensitively, and null or an unlisted country falls back to
     * species.json. A missing asset or bad JSON only prints the stack trace and leaves the
     * previous list in place.
     */
    fun loadSpecies(country: String?, presetSpecies: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val fileName = when (country?.lowercase()) {
                    "kyrgyzstan" -> "species_kyrgyzstan.json"
                    "kazakhstan" -> "species_kazakhstan.json"
                    "uzbekistan" -> "species_uzbekistan.json"
                    "mongolia" -> "species_mongolia.json"
                    "tajikistan" -> "species_tajikistan.json"
                    else -> "species.json"
                }
                getApplication<Application>().assets.open(fileName).use { stream ->
                    val reader = InputStreamReader(stream)
                    val list: List<SpeciesData> = Gson().fromJson(reader, object : TypeToken<List<SpeciesData>>() {}.type)
                    // Publishing the list makes suggestions recompute against the current input.
                    _allSpecies.value = list
                    if (!presetSpecies.isNullOrBlank()) {
                        // The preset must equal a Russian or Latin name exactly. The selection
                        // runs on Main, like the UI callers.
                        list.find { it.russian_name == presetSpecies || it.latin_name == presetSpecies }?.let {
                            withContext(Dispatchers.Main) { onSpeciesSelected(it) }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun onSpeciesInputChanged(input: String) {
        _speciesInput.value = input
        // Editing the text clears the selection unless the text still equals the selected Russian
        // name. Because saveAnimal needs a selection, any edit forces a pick from the suggestions.
        if (_selectedSpeciesData.value?.russian_name != input) {
            _selectedSpeciesData.value = null
        }
    }

    fun onSpeciesSelected(species: SpeciesData) {
        // Shows the Russian name, or an empty string if there is none.
        _speciesInput.value = species.russian_name ?: ""
        _selectedSpeciesData.value = species
    }

    fun onCommentChanged(comment: String) {
        _comment.value = comment
    }

    fun onMaleCountChanged(count: String) {
        _maleCount.value = count
    }

    fun onFemaleCountChanged(count: String) {
        _femaleCount.value = count
    }

    fun onJuvCountChanged(count: String) {
        _juvCount.value = count
    }

    fun onUndefCountChanged(count: String) {
        _undefCount.value = count
    }

    fun onDistanceChanged(distance: String) {
        _distance.value = distance
    }

    fun onAzimuthChanged(azimuth: String) {
        _azimuth.value = azimuth
        // A typed azimuth counts as manual and locked, so compass readings no longer overwrite it.
        _isManualInput.value = true
        _isAzimuthLocked.value = true
    }

    fun onBehaviorSelected(behavior: Behavior) {
        _selectedBehavior.value = behavior
    }

    fun onPhotoAdded(uri: Uri) {
        // A new list is assigned because StateFlow emits only on a value that is not equal to the
        // current one. Mutating the existing list in place would not notify collectors.
        val updatedPhotos = _photos.value.toMutableList()
        updatedPhotos.add(uri.toString())
        _photos.value = updatedPhotos
    }

    fun toggleAzimuthLock() {
        _isAzimuthLocked.value = !_isAzimuthLocked.value
        // Unlocking also clears the manual flag so the compass drives the field again. Locking
        // keeps the current value.
        if (!_isAzimuthLocked.value) {
            _isManualInput.value = false
        }
    }

    fun updateLiveAzimuth(liveAzimuth: Float) {
        if (!_isAzimuthLocked.value && !_isManualInput.value) {
            // Rounds to the nearest 5 degrees and folds 360 to 0. For example, 357.6 / 5 = 71.52
            // rounds to 72, giving 360 % 360 = 0, and 42.4 gives 40.
            _azimuth.value = ((Math.round(liveAzimuth / 5.0) * 5).toInt() % 360).toString()
        }
    }

    fun saveAnimal(location: Location?, onComplete: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Returns without calling onComplete if there is no field work or no selected species.
            val currentFieldWork = _activeFieldWork.value ?: return@launch
            val selectedSpeciesData = _selectedSpeciesData.value ?: return@launch

            val currentLocale = Locale.getDefault()
            // An English locale stores the Latin name when one exists. Any other locale stores the
            // Russian name, or "Unknown".
            val speciesNameToSave = if (currentLocale.language == "en" && !selectedSpeciesData.latin_name.isNullOrBlank()) {
                selectedSpeciesData.latin_name
            } else {
                selectedSpeciesData.russian_name ?: "Unknown"
            }

            val animal = Observation.Animal(
                species = speciesNameToSave,
                russianName = selectedSpeciesData.russian_name ?: "Unknown",
                latinName = selectedSpeciesData.latin_name ?:"",           // если нет в JSON, пусть будет ""

                distance = _distance.value.toDoubleOrNull() ?: 0.0,
                azimuth = _azimuth.value.toDoubleOrNull() ?: 0.0,
                behavior = _selectedBehavior.value,
                photos = _photos.value,
                quantity = AnimalQuantity(
                    male = _maleCount.value.toIntOrNull() ?: 0,
                    female = _femaleCount.value.toIntOrNull() ?: 0,
                    juvenile = _juvCount.value.toIntOrNull() ?: 0,
                    undetermined = _undefCount.value.toIntOrNull() ?: 0
                ),
                meetingTime = Date(),
                timeZone = TimeZone.getDefault().id,

                latitude = location?.latitude ?: 0.0,
                longitude = location?.longitude ?: 0.0,
                locationAccuracy = location?.accuracy?: 0f, 
                comment = _comment.value
            )

            // The observation list is copied and the field work is copied with it, so the
            // FieldWork held in _activeFieldWork is not changed.
            val observations = currentFieldWork.observations.toMutableList()
            observations.add(animal)
            val updated = currentFieldWork.copy(observations = observations)
            FieldWorkRepository.updateFieldWork(updated)

            // Runs only after updateFieldWork returns, and on Main so the caller can navigate or
            // touch the UI.
            withContext(Dispatchers.Main) { onComplete() }
        }
    }
}
