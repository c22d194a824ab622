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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.AddAnimalViewModel
import com.nordenor.wispasurvey.ui.FileUtils
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class AddAnimalActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var sensorManager: SensorManager
    private var rotationSensor: Sensor? = null
    private var viewModel: AddAnimalViewModel? = null

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context applies the app locale before any resources are resolved.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }
    // Temporary Uri for camera to write to
    private var tempImageUri: Uri? = null

    /**
     * Launchers are registered as field initializers because registration must happen before the
     * activity is started.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel?.onPhotoAdded(it) }
    }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // The camera writes into the Uri created in launchCamera, so it is only handed to the
            // view model once the capture reports success.
            tempImageUri?.let { viewModel?.onPhotoAdded(it) }
        }
    }

    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> if (isGranted) launchCamera() else Toast.makeText(this, getString(R.string.work_permissions_denied), Toast.LENGTH_SHORT).show() }

    private fun launchCamera() {
        // A fresh Uri is created for each capture; if creation yields null the camera is not
        // launched.
        tempImageUri = FileUtils.createTempImageUri(this)
        tempImageUri?.let { takePicture.launch(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge() // Makes the app draw behind the system bars
        super.onCreate(savedInstanceState)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        setContent {
            WISPASurveyTheme {
                val vm: AddAnimalViewModel = viewModel()
                // The view model is kept in a field so that activity-result and sensor callbacks,
                // which run outside composition, can reach it; until composition runs it is null
                // and those updates are dropped.
                viewModel = vm

                // Load species for the active field work's country
                val currentFieldWork by vm.activeFieldWork.collectAsState()
                // remember reads the extra once per composition entry rather than on every
                // recomposition.
                val presetSpecies = remember { intent.getStringExtra("PRESET_SPECIES") }

                // Keyed on the field work, so species reload whenever the active field work
                // changes, and the null state is skipped.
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
                    val photos by vm.photos.collectAsState()

                    AddAnimalScreen(
                        viewModel = vm,
                        photoCount = photos.size,
                        onLaunchPhotoPicker = { isCamera ->
                            if (isCamera) {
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

    override fun onResume() {
        super.onResume()
        // Register for live compass updates
        rotationSensor?.also {
            // SENSOR_DELAY_UI is fast enough for a compass display, and registration is paired
            // with the unregister in onPause so the sensor stops while hidden.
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
        // Other sensor types are ignored even though this activity is the listener for the whole
        // manager, so only rotation-vector events feed the compass.
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)

            // Convert radians to degrees and normalize to 0-360
            val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
            // Azimuth from getOrientation lies in -180..180, so adding 360 before the modulo maps
            // negatives into 0..360; for example -90 becomes 270 and 45 stays 45.
            val liveAzimuth = (azimuth + 360) % 360

            // Send the live azimuth to the ViewModel
            viewModel?.updateLiveAzimuth(liveAzimuth)
        }
    }

    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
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
            // Returning here keeps the location request below from running without permission and
            // avoids a second save.
            return
        }

        // The permission check above can race with a revocation, so a SecurityException here falls
        // back to saving without a location instead of crashing.
        try {
            val currentLocationTask = fusedLocationClient.lastLocation

            // lastLocation can succeed with a null Location when no fix is cached, so the animal
            // may still be saved without coordinates on this path.
            currentLocationTask.addOnSuccessListener { location: Location? ->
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
