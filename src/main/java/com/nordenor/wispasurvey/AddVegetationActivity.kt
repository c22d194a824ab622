package com.nordenor.wispasurvey

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.R
import com.nordenor.wispasurvey.ui.AddVegetationViewModel
import com.nordenor.wispasurvey.ui.FileUtils
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class AddVegetationActivity : AppCompatActivity() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var viewModel: AddVegetationViewModel? = null
    /**
     * Set before any picker or camera launch so the result callbacks know which species row
     * receives the photo; both callbacks drop the result while it is null.
     */
    private var currentPhotoTargetIndex: Int? = null
    private var tempImageUri: Uri? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && currentPhotoTargetIndex != null) {
            viewModel?.onSpeciesPhotoAdded(currentPhotoTargetIndex!!, uri)
        }
    }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && tempImageUri != null && currentPhotoTargetIndex != null) {
            viewModel?.onSpeciesPhotoAdded(currentPhotoTargetIndex!!, tempImageUri!!)
        }
    }

    private val requestCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // Launching here instead of at the tap means the camera only opens after the user has
            // granted access.
            launchCamera()
        } else {
            Toast.makeText(this, getString(R.string.work_permissions_denied), Toast.LENGTH_SHORT).show()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context applies the app's chosen locale to every string this activity
        // loads.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    private fun launchCamera() {
        // The camera writes into this URI, so it must be kept in a field until the TakePicture
        // result arrives; the callback reads it back instead of receiving it.
        tempImageUri = FileUtils.createTempImageUri(this)
        tempImageUri?.let { takePicture.launch(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is configured before any content is attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        setContent {
            WISPASurveyTheme {
                val vm: AddVegetationViewModel = viewModel()
                // The view model is only created inside composition, so the result callbacks see
                // null until the first composition has run.
                viewModel = vm
                
                val currentFieldWork by vm.activeFieldWork.collectAsState()

                // A spinner is shown until the active field work loads, so the screen is never
                // built without it.
                if (currentFieldWork == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    AddVegetationScreen(
                        viewModel = vm,
                        onAddPhotoToSpecies = { index, isCamera ->
                            currentPhotoTargetIndex = index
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
                        onSave = {
                            saveVegetationWithLocation(vm)
                        },
                        onBack = { finish() }
                    )
                }
            }
        }
    }

    // Saves with the last known location when available, otherwise without a location.
    private fun saveVegetationWithLocation(vm: AddVegetationViewModel) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            vm.saveVegetation(null) { finish() }
            return
        }
        try {
            // lastLocation may succeed with a null location when the device has no cached fix; the
            // save then proceeds without a location rather than waiting for a new one.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                vm.saveVegetation(location) { finish() }
            }.addOnFailureListener {
                vm.saveVegetation(null) { finish() }
            }
        } catch (_: SecurityException) {
            vm.saveVegetation(null) { finish() }
        }
    }
}
