/*
 * Hosts a Compose form that records one animal observation (species, counts, distance, azimuth,
 * behaviour, photos and a comment) and keeps all form state in AddAnimalViewModel. onCreate gets
 * the view model, restores the pending camera Uri and sets up the location client and the rotation
 * sensor, then composes a spinner until the active field work arrives. When it arrives, species
 * are loaded for that field work's country. Between onResume and onPause the rotation sensor feeds
 * a live azimuth into the view model, and photo picker and camera results go to onPhotoAdded.
 * Saving goes through the activity, which looks up the last known location, calls saveAnimal with
 * it or with null, and finishes in the completion callback.
 */
package com.nordenor.wispasurvey

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.AddAnimalViewModel
import com.nordenor.wispasurvey.ui.FileUtils
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.nordenor.wispasurvey.data.Behavior
import com.nordenor.wispasurvey.data.SpeciesData
import com.nordenor.wispasurvey.ui.CompactOutlinedTextField
import com.nordenor.wispasurvey.ui.PhotoSourceDialog
import com.nordenor.wispasurvey.ui.PrimaryButton
import com.nordenor.wispasurvey.ui.SectionTitle
import com.nordenor.wispasurvey.ui.scaledDp
import com.nordenor.wispasurvey.ui.scaledSp
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

/**
 * The activity is its own SensorEventListener, so onResume registers `this` and onSensorChanged
 * receives the rotation events.
 */
class AddAnimalActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Assigned in onCreate and used only by saveAnimalWithLocation.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var sensorManager: SensorManager
    /**
     * Null when the device has no rotation vector sensor; onResume then registers nothing and the
     * azimuth never follows the compass.
     */
    private var rotationSensor: Sensor? = null
    /**
     * Set in onCreate; callbacks reach it through `?.`, so any event that comes in before it is
     * set is dropped.
     */
    private var viewModel: AddAnimalViewModel? = null

    /**
     * LocaleHelper.wrap replaces the context before the superclass sees it, so every getString and
     * stringResource call in this activity resolves through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }
    // Temporary Uri for camera to write to
    private var tempImageUri: Uri? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel?.onPhotoAdded(it) }
    }

    /**
     * TakePicture returns only a success flag, so the Uri it wrote to must be remembered in
     * tempImageUri, and on cancel or failure that Uri is not added.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            tempImageUri?.let { viewModel?.onPhotoAdded(it) }
        }
    }

    /**
     * A grant goes straight on to launchCamera, so a single tap on the camera option also covers
     * the first-time permission prompt; a denial only shows a toast.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> if (isGranted) launchCamera() else Toast.makeText(this, getString(R.string.work_permissions_denied), Toast.LENGTH_SHORT).show() }

    /**
     * A new temporary Uri is made for each shot; if createTempImageUri returns null the camera is
     * not launched and nothing is shown.
     */
    private fun launchCamera() {
        tempImageUri = FileUtils.createTempImageUri(this)
        tempImageUri?.let { takePicture.launch(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge() // Makes the app draw behind the system bars
        super.onCreate(savedInstanceState)

        // Taken here: a result that returns to a recreated activity arrives when it starts, before
        // the first composition. The camera's Uri comes back from the saved state.
        viewModel = ViewModelProvider(this)[AddAnimalViewModel::class.java]
        // The key must match the one written in onSaveInstanceState; on a first start there is no
        // bundle and the Uri stays null.
        tempImageUri = savedInstanceState?.getString("tempImageUri")?.let(Uri::parse)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null when the sensor type is missing, which is why
        // rotationSensor is nullable.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        setContent {
            WISPASurveyTheme {
                // The same view model as the one that onCreate keeps for the activity-result and
                // sensor callbacks, which run outside composition.
                val vm: AddAnimalViewModel = viewModel()

                // Load species for the active field work's country
                val currentFieldWork by vm.activeFieldWork.collectAsState()
                // Read once and remembered, then handed to loadSpecies with the country.
                val presetSpecies = remember { intent.getStringExtra("PRESET_SPECIES") }

                // Keyed on the field work, so the species list is reloaded whenever the active
                // field work changes and skipped while it is null.
                LaunchedEffect(currentFieldWork) {
                    if (currentFieldWork != null) {
                        vm.loadSpecies(currentFieldWork?.country, presetSpecies)
                    }
                }

                // Wait until fieldwork is loaded before rendering
                if (currentFieldWork == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    // Photos are collected here only to pass their count down to the screen.
                    val photos by vm.photos.collectAsState()

                    AddAnimalScreen(
                        viewModel = vm,
                        photoCount = photos.size,
                        onLaunchPhotoPicker = { isCamera ->
                            if (isCamera) {
                                // Checked on every tap: with the permission the camera opens at
                                // once, otherwise the request result launches it on a grant.
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    launchCamera()
                                } else {
                                    requestCameraPermission.launch(Manifest.permission.CAMERA)
                                }
                            } else {
                                pickImage.launch("image/*")
                            }
                        },
                        onSaveWithLocation = { saveAnimalWithLocation(vm) },
                        onBack = { finish() }
                    )
                }
            }
        }
    }

    /**
     * The Uri is stored as a string, and null is stored when no camera shot is pending, which
     * restores as null in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tempImageUri", tempImageUri?.toString())
    }

    override fun onResume() {
        super.onResume()
        // Register for live compass updates
        rotationSensor?.also {
            // SENSOR_DELAY_UI limits the rate of azimuth updates pushed into the view model while
            // the screen is visible.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stop compass updates while not visible
        sensorManager.unregisterListener(this)
    }

    // --- Sensor Callbacks ---

    override fun onSensorChanged(event: SensorEvent) {
        // Only rotation vector events are handled, since that is the only sensor this listener
        // registers.
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            // Converts the rotation vector into a 3×3 rotation matrix stored row by row in the
            // 9-element array.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val orientation = FloatArray(3)
            // getOrientation puts the azimuth in orientation[0] as radians in the range −π to π,
            // and pitch and roll in the other two slots.
            SensorManager.getOrientation(rotationMatrix, orientation)

            // Convert radians to degrees and normalize to 0-360
            val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
            // Maps −180..180 onto 0..360: −90° becomes (−90 + 360) % 360 = 270, and 45° becomes
            // 405 % 360 = 45.
            val liveAzimuth = (azimuth + 360) % 360

            // Send the live azimuth to the ViewModel
            viewModel?.updateLiveAzimuth(liveAzimuth)
        }
    }

    /**
     * Accuracy changes are ignored and the azimuth is used as reported.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // --- GPS Callback ---

    private fun saveAnimalWithLocation(vm: AddAnimalViewModel) {
        // Check permission first
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            // If no permission, just save without location
            vm.saveAnimal(null) { finish() }
            // Returning here keeps the location branch below from saving a second time.
            return
        }

        // Each path calls saveAnimal exactly once with finish as its completion: lastLocation can
        // succeed with a null Location when no fix is cached, a failed task saves with null, and a
        // SecurityException thrown by the call also saves with null.
        try {
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                vm.saveAnimal(location) {
                    finish() // Close screen after saving
                }
            }.addOnFailureListener {
                // If GPS fails, save anyway without location
                vm.saveAnimal(null) { finish() }
            }

        } catch (e: SecurityException) {
            vm.saveAnimal(null) { finish() }
        }
    }
}

/**
 * Form for one animal observation; all field state lives in the view model, and photo picking and
 * saving (which needs the location) are handed to the activity.
 */
@Composable
fun AddAnimalScreen(
    viewModel: AddAnimalViewModel,
    photoCount: Int,
    onLaunchPhotoPicker: (Boolean) -> Unit,
    onSaveWithLocation: () -> Unit,
    onBack: () -> Unit
) {
    // Every form field is a view model StateFlow collected here, so edits made through its setters
    // recompose the screen; only the dialog flag is local.
    val speciesInput by viewModel.speciesInput.collectAsState()
    val selectedSpecies by viewModel.selectedSpeciesData.collectAsState()
    val suggestions by viewModel.suggestions.collectAsState()
    val maleCount by viewModel.maleCount.collectAsState()
    val femaleCount by viewModel.femaleCount.collectAsState()
    val juvCount by viewModel.juvCount.collectAsState()
    val undefCount by viewModel.undefCount.collectAsState()
    val distance by viewModel.distance.collectAsState()
    val azimuth by viewModel.azimuth.collectAsState()
    val isAzimuthLocked by viewModel.isAzimuthLocked.collectAsState()
    val selectedBehavior by viewModel.selectedBehavior.collectAsState()
    val comment by viewModel.comment.collectAsState()
    // Plain remember, so an open photo dialog closes again if the activity is recreated.
    var showPhotoDialog by remember { mutableStateOf(false) }
    // The number keyboard is only a hint; each numeric field also filters what is typed in its
    // onValueChange.
    val numberKeyboard = KeyboardOptions(keyboardType = KeyboardType.Number)

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.animal_new_observation)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(scaledDp(16)))

            // --- ВИД ---
            SectionTitle(stringResource(R.string.animal_species_section))
            // Each keystroke goes to onSpeciesInputChanged; the list below is read from the view
            // model's suggestions flow, not worked out here.
            CompactOutlinedTextField(
                value = speciesInput,
                onValueChange = { viewModel.onSpeciesInputChanged(it) },
                label = stringResource(R.string.animal_search_hint),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            // Hidden once the text is the selected species; "Other" stays available even when
            // nothing matches, so an unlisted animal can be saved under the typed name.
            if (speciesInput.isNotBlank() && selectedSpecies?.russian_name != speciesInput) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    elevation = 4.dp
                ) {
                    Column {
                        suggestions.forEach { suggestion ->
                            val name = suggestion.russian_name ?: ""
                            val latin = suggestion.latin_name
                            // Subspecies are indented by 20 dp instead of 4 and drawn at size 11
                            // instead of 12. A blank Latin name shows the name alone, otherwise
                            // the form is "name (latin)".
                            val isSubspecies = suggestion.level == "subspecies"
                            Text(
                                text = if (latin.isNullOrBlank()) name else "$name ($latin)",
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { viewModel.onSpeciesSelected(suggestion) }
                                    .padding(start = if (isSubspecies) 20.dp else 4.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                                fontSize = scaledSp(if (isSubspecies) 11 else 12)
                            )
                            // A divider follows each suggestion, including the last, which
                            // separates it from the "Other" entry.
                            Divider(color = Color.LightGray.copy(alpha = 0.5f))
                        }
                        // Selecting "Other" builds a SpeciesData from the typed text with an empty
                        // Latin name and level "species". Its name then equals speciesInput, which
                        // hides this card under the condition above.
                        Text(
                            text = stringResource(R.string.animal_other),
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    viewModel.onSpeciesSelected(
                                        SpeciesData(russian_name = speciesInput, latin_name = "", level = "species")
                                    )
                                }
                                .padding(10.dp),
                            color = MaterialTheme.colors.primary,
                            fontSize = scaledSp(13)
                        )
                    }
                }
            }

            Spacer(Modifier.height(scaledDp(16)))

            // --- КОЛИЧЕСТВО ---
            SectionTitle(stringResource(R.string.animal_count_section))
            // Each Triple holds a label resource, the current text and the view model setter, so
            // one loop below draws all four count fields.
            val counts = listOf(
                Triple(R.string.animal_males, maleCount, viewModel::onMaleCountChanged),
                Triple(R.string.animal_females, femaleCount, viewModel::onFemaleCountChanged),
                Triple(R.string.animal_juveniles, juvCount, viewModel::onJuvCountChanged),
                Triple(R.string.animal_undetermined, undefCount, viewModel::onUndefCountChanged)
            )
            // chunked(2) turns the four entries into two rows of two fields, each weighted 1f so
            // the pair shares the row equally.
            counts.chunked(2).forEach { pair ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Non-digits are dropped before the setter sees them: "12a" becomes "12" and
                    // "-3" becomes "3".
                    pair.forEach { (labelRes, value, onChange) ->
                        CompactOutlinedTextField(
                            value = value,
                            onValueChange = { entry -> onChange(entry.filter { it.isDigit() }) },
                            label = stringResource(labelRes),
                            modifier = Modifier.weight(1f),
                            keyboardOptions = numberKeyboard,
                            singleLine = true
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keeps digits and dots only, so "12.5 m" is stored as "12.5".
                CompactOutlinedTextField(
                    value = distance,
                    onValueChange = { entry -> viewModel.onDistanceChanged(entry.filter { it.isDigit() || it == '.' }) },
                    label = stringResource(R.string.animal_distance_m),
                    modifier = Modifier.weight(1f),
                    keyboardOptions = numberKeyboard,
                    singleLine = true
                )
                // Follows the compass until typed into or locked; the view model handles both.
                CompactOutlinedTextField(
                    value = azimuth,
                    onValueChange = { entry -> viewModel.onAzimuthChanged(entry.filter { it.isDigit() || it == '.' }) },
                    label = stringResource(R.string.animal_azimuth_deg),
                    modifier = Modifier.weight(1f),
                    keyboardOptions = numberKeyboard,
                    singleLine = true
                )
                // The icon shows the view model's lock state; toggling it is left entirely to
                // toggleAzimuthLock.
                IconButton(onClick = { viewModel.toggleAzimuthLock() }) {
                    Icon(
                        if (isAzimuthLocked) Icons.Default.Lock else Icons.Default.LockOpen,
                        contentDescription = null,
                        tint = MaterialTheme.colors.primary
                    )
                }
            }

            Spacer(Modifier.height(scaledDp(16)))

            // --- ПОВЕДЕНИЕ ---
            SectionTitle(stringResource(R.string.animal_behavior_section))
            // The radio order follows the enum's declaration order, and the exhaustive `when`
            // means a new Behavior value will not compile without a label.
            Behavior.values().forEach { behavior ->
                val labelRes = when (behavior) {
                    Behavior.RUNNING_AWAY -> R.string.animal_behavior_running
                    Behavior.GRAZING -> R.string.animal_behavior_grazing
                    Behavior.DEAD -> R.string.animal_behavior_dead
                    Behavior.OTHER -> R.string.animal_behavior_other
                }
                // Tapping the row and tapping the radio button both call onBehaviorSelected, so
                // the whole row acts as the target.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.onBehaviorSelected(behavior) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedBehavior == behavior,
                        onClick = { viewModel.onBehaviorSelected(behavior) }
                    )
                    Text(stringResource(labelRes), fontSize = scaledSp(14))
                }
            }

            Spacer(Modifier.height(scaledDp(16)))

            // --- ФОТО ---
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // photoCount comes from the activity, which collects the photo list and passes its
                // size.
                Text(stringResource(R.string.animal_photos_count, photoCount), fontSize = scaledSp(14))
                Spacer(Modifier.width(8.dp))
                IconButton(onClick = { showPhotoDialog = true }) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = stringResource(R.string.ui_photo_source_title), tint = MaterialTheme.colors.primary)
                }
            }
            if (showPhotoDialog) {
                // showPhotoDialog is cleared here only through onDismiss; onPick just forwards the
                // camera flag to the activity, which chooses the camera or the gallery picker.
                PhotoSourceDialog(
                    onDismiss = { showPhotoDialog = false },
                    onPick = { isCamera -> onLaunchPhotoPicker(isCamera) }
                )
            }

            // --- ПРИМЕЧАНИЕ ---
            CompactOutlinedTextField(
                value = comment,
                onValueChange = { viewModel.onCommentChanged(it) },
                label = stringResource(R.string.obs_comment_label),
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(scaledDp(24)))
            // Saving (and the location lookup before it) is done by the activity.
            PrimaryButton(stringResource(R.string.obs_save), onClick = onSaveWithLocation)
            Spacer(Modifier.height(scaledDp(16)))
        }
    }
}
