/*
 * Lets a user fill in a list of named objects, attach photos to each row from the gallery or the
 * camera, and save them with the device's last known location. AddObjectActivity owns the result
 * launchers, the permission checks and the location lookup, and passes the target row index and
 * the resulting Uri to AddObjectViewModel. AddObjectScreen draws the view model's object list and
 * reports taps back through callbacks. The photo target index and the camera Uri sit in activity
 * fields between launching a picker and getting its result, so they are written to and restored
 * from the saved instance state. Each save path gives finish() to the view model as its completion
 * callback, with or without a location.
 */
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
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.AddObjectViewModel
import com.nordenor.wispasurvey.ui.FileUtils
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.nordenor.wispasurvey.ui.CompactOutlinedTextField
import com.nordenor.wispasurvey.ui.PhotoSourceDialog
import com.nordenor.wispasurvey.ui.PrimaryButton
import com.nordenor.wispasurvey.ui.scaledDp
import com.nordenor.wispasurvey.ui.scaledSp

class AddObjectActivity : AppCompatActivity() {

    /**
     * Every resource lookup in this activity, including getString for the denial toast, resolves
     * against the context that LocaleHelper.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    /**
     * Taken in onCreate: a result that returns to a recreated activity arrives when it starts,
     * before the first composition.
     */
    private var viewModel: AddObjectViewModel? = null
    /**
     * The row that the next picked or captured photo belongs to. It is set when a source is chosen
     * and read when the result arrives; null means no target.
     */
    private var currentPhotoTargetIndex: Int? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Kept as a field because TakePicture reports only success or failure, so the callback must
     * read back the Uri the camera wrote to.
     */
    private var tempImageUri: Uri? = null

    /**
     * GetContent gives null when the user backs out of the picker, and then nothing is added.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && currentPhotoTargetIndex != null) {
            viewModel?.onObjectPhotoAdded(currentPhotoTargetIndex!!, uri)
        }
    }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess: Boolean ->
        if (isSuccess && tempImageUri != null && currentPhotoTargetIndex != null) {
            viewModel?.onObjectPhotoAdded(currentPhotoTargetIndex!!, tempImageUri!!)
        }
    }

    /**
     * Runs only when the camera was chosen without permission. On a grant the target index is
     * still set, so the capture lands in the same row.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            launchCamera()
        } else {
            Toast.makeText(
                this@AddObjectActivity,
                getString(R.string.work_permissions_denied),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * If FileUtils.createTempImageUri yields null, the camera is not launched and nothing reports
     * it.
     */
    private fun launchCamera() {
        tempImageUri = FileUtils.createTempImageUri(this)
        tempImageUri?.let { takePicture.launch(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Created before setContent so that saveObjectsWithLocation can use it once the save
        // button is tapped.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        viewModel = ViewModelProvider(this)[AddObjectViewModel::class.java]
        // The target and the camera's Uri come back from the saved state; a target row that a new
        // view model no longer has is dropped.
        currentPhotoTargetIndex = savedInstanceState?.getInt("photoTargetIndex", -1)?.takeIf { it in viewModel!!.objects.value.indices }
        // A missing key gives null, so no Uri is parsed.
        tempImageUri = savedInstanceState?.getString("tempImageUri")?.let(Uri::parse)

        setContent {
            WISPASurveyTheme {
                // Inside setContent, viewModel() resolves against the activity as
                // ViewModelStoreOwner, so it returns the same instance as the field set in
                // onCreate.
                val vm = viewModel<AddObjectViewModel>()
                
                val currentFieldWork by vm.activeFieldWork.collectAsState()
                
                // A spinner shows until activeFieldWork holds a non-null value; the form is not
                // composed before that.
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
                        onAddPhotoClick = { index: Int, isCamera: Boolean ->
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
                onSaveClick = {
                    saveObjectsWithLocation(vm)
                },
                onBackPress = {
                    finish()
                }
            )
            }
        }
    }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A Bundle int cannot be null, so -1 stands for no target; onCreate maps it back to null.
        outState.putInt("photoTargetIndex", currentPhotoTargetIndex ?: -1)
        outState.putString("tempImageUri", tempImageUri?.toString())
    }

    /**
     * Every branch ends in vm.saveObjects with finish() as the completion, so the screen closes
     * whether or not a location is found.
     */
    private fun saveObjectsWithLocation(vm: AddObjectViewModel) {
        // Without fine location permission, the objects are saved with a null location and the
        // user is not prompted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            vm.saveObjects(null) { finish() }
            return
        }

        try {
            // lastLocation can succeed with a null Location when none is cached, and that null
            // goes straight to saveObjects.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    vm.saveObjects(location) { finish() }
                }
                .addOnFailureListener {
                    // A failed lookup still saves, only without coordinates.
                    vm.saveObjects(null) { finish() }
                }
        } catch (e: SecurityException) {
            // Covers a SecurityException from lastLocation, for example when the permission is
            // revoked after the check above.
            vm.saveObjects(null) { finish() }
        }
    }
}

/**
 * Reads only viewModel.objects. Name edits and new rows go to the view model, while photo sources,
 * saving and back navigation are left to the callbacks.
 */
@Composable
fun AddObjectScreen(
    viewModel: AddObjectViewModel,
    onAddPhotoClick: (index: Int, isCamera: Boolean) -> Unit,
    onSaveClick: () -> Unit,
    onBackPress: () -> Unit
) {
    val objects by viewModel.objects.collectAsState()
    // The row whose camera button was tapped; it stays non-null while the source dialog is open.
    var photoPickerIndex by remember { mutableStateOf<Int?>(null) }

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text("Tambah Object", fontSize = scaledSp(20)) },
                navigationIcon = {
                        IconButton(onClick = onBackPress) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues) // Teruskan jarak aman dari Scaffold
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Header Tabel Object
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The weights 0.1, 0.7 and 0.2 match the data rows below, so the header lines up
                // with the number, name and photo columns.
                Text("#", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold, fontSize = scaledSp(12))
                Text(stringResource(R.string.obj_name_label), modifier = Modifier.weight(0.7f), fontWeight = FontWeight.Bold, fontSize = scaledSp(12))
                Text(stringResource(R.string.veg_photo_col), modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold, fontSize = scaledSp(12), textAlign = TextAlign.Center)
            }

            objects.forEachIndexed { index, obj ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Numbering shown to the user is one-based, so index 0 appears as 1.
                    Text("${index + 1}", modifier = Modifier.weight(0.1f), fontSize = scaledSp(14))

                    // Edits are addressed by row index, so the view model's list order must match
                    // the order drawn here.
                    CompactOutlinedTextField(
                        value = obj.name,
                        onValueChange = { viewModel.onObjectNameChanged(index, it) },
                        label = "",
                        modifier = Modifier.weight(0.7f)
                    )

                    // Tombol Kamera di tiap baris (Selalu tampil)
                    IconButton(
                        onClick = { photoPickerIndex = index },
                        modifier = Modifier.weight(0.2f).size(scaledDp(32))
                    ) {
                        // The tint shows whether at least one photo is attached, not how many.
                        val isFilled = obj.photos.isNotEmpty()
                        // Hijau bila sudah ada foto, warna primer bila belum
                        val colorToUse = if (isFilled) Color(0xFF4CAF50) else MaterialTheme.colors.primary

                        Icon(
                            imageVector = Icons.Filled.PhotoCamera,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colorToUse
                        )
                    }
                }
            }

            // Dialog
            if (photoPickerIndex != null) {
                // Choosing a source calls onPick, then onDismiss, which clears photoPickerIndex.
                // The !! holds because the dialog is composed only while the
                // index is non-null, and the lambda reads the current state value when it runs.
                PhotoSourceDialog(
                    onDismiss = { photoPickerIndex = null },
                    onPick = { isCamera -> onAddPhotoClick(photoPickerIndex!!, isCamera) }
                )
            }

            // Tombol Tambah Object +
            IconButton(onClick = { viewModel.addObjectRow() }) {
                // The new row appears once viewModel.objects holds the longer list.
                Icon(Icons.Default.Add, contentDescription = "Tambah Baris Object")
            }

            // Spasi dorong tombol Simpan ke bawah
            Spacer(modifier = Modifier.weight(1f))

            // Tombol Simpan Objek
            PrimaryButton(text = stringResource(R.string.obs_save), onClick = onSaveClick)
        }
    }
}
