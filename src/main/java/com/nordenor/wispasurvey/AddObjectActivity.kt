package com.nordenor.wispasurvey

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.AddObjectViewModel
import com.nordenor.wispasurvey.ui.FileUtils
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class AddObjectActivity : AppCompatActivity() {

    /**
     * Wrapping the base context makes string resources resolve in the locale LocaleHelper
     * provides.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    /**
     * Assigned during composition, so it stays null until setContent first runs and results before
     * then are dropped.
     */
    private var viewModel: AddObjectViewModel? = null
    /**
     * Set by onTakePhoto before the camera or picker opens, so a later result knows which object
     * the photo belongs to.
     */
    private var currentPhotoTargetIndex: Int? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var tempImageUri: Uri? = null

    /**
     * A cancelled pick returns a null uri and is ignored.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && currentPhotoTargetIndex != null) {
            viewModel?.onObjectPhotoAdded(currentPhotoTargetIndex!!, uri)
        }
    }

    /**
     * TakePicture only reports success, so the photo is read back from tempImageUri, which
     * launchCamera set before launching.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess: Boolean ->
        if (isSuccess && tempImageUri != null && currentPhotoTargetIndex != null) {
            viewModel?.onObjectPhotoAdded(currentPhotoTargetIndex!!, tempImageUri!!)
        }
    }

    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // After a grant the capture continues without a second tap.
            launchCamera()
        } else {
            Toast.makeText(
                this@AddObjectActivity,
                getString(R.string.work_permissions_denied),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun launchCamera() {
        // A fresh target URI is created for every capture; if creation returns null the camera is
        // not launched.
        tempImageUri = FileUtils.createTempImageUri(this)
        tempImageUri?.let { takePicture.launch(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        setContent {
            WISPASurveyTheme {
                val vm = viewModel<AddObjectViewModel>()
                viewModel = vm
                
                val currentFieldWork by vm.activeFieldWork.collectAsState()
                
                // A spinner is shown until the active field work is loaded.
                if (currentFieldWork == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    AddObjectScreen(
                        viewModel = vm,
                        onTakePhoto = { index: Int, isCamera: Boolean ->
                    currentPhotoTargetIndex = index
                    if (isCamera) {
                        if (ContextCompat.checkSelfPermission(this@AddObjectActivity, android.Manifest.permission.CAMERA) 
                            == PackageManager.PERMISSION_GRANTED) {
                            launchCamera()
                        } else {
                            requestCameraPermission.launch(android.Manifest.permission.CAMERA)
                        }
                    } else {
                        pickImage.launch("image/*")
                    }
                },
                onSaveObjects = {
                    saveObjectsWithLocation(vm)
                },
                onBack = {
                    finish()
                }
            )
            }
        }
    }

    }

    /**
     * Saving never waits on location: without fine-location permission, on lookup failure, or on a
     * SecurityException the objects are saved with a null location, and the activity finishes once
     * the save callback runs.
     */
    private fun saveObjectsWithLocation(vm: AddObjectViewModel) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            vm.saveObjects(null) { finish() }
            return
        }

        try {
            // lastLocation can succeed with a null location when none is cached, so the success
            // path may also pass null.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    vm.saveObjects(location) { finish() }
                }
                .addOnFailureListener {
                    vm.saveObjects(null) { finish() }
                }
        } catch (e: SecurityException) {
            vm.saveObjects(null) { finish() }
        }
    }
}
