/*
 * Shows a form for recording vegetation for the active field work (dominant families with
 * percentages, a table of species with name suggestions and photos, and a comment) and then saves
 * it. AddVegetationActivity handles the Android side: photo picking, camera capture and its
 * permission, the last known location, and saving. AddVegetationScreen renders the state flows of
 * AddVegetationViewModel and forwards every edit to it. A photo request goes from a row's camera
 * button through PhotoSourceDialog to onAddPhotoClick, which records the row in
 * currentPhotoTargetIndex before launching a picker, and the matching result callback hands that
 * row and the Uri to the view model. The row and the camera Uri are kept in the saved state, so a
 * result can still be routed after the activity is recreated.
 */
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
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.R
import com.nordenor.wispasurvey.ui.AddVegetationViewModel
import com.nordenor.wispasurvey.ui.FileUtils
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.nordenor.wispasurvey.data.PlantData
import com.nordenor.wispasurvey.ui.CompactOutlinedTextField
import com.nordenor.wispasurvey.ui.PhotoSourceDialog
import com.nordenor.wispasurvey.ui.PrimaryButton
import com.nordenor.wispasurvey.ui.SectionTitle
import com.nordenor.wispasurvey.ui.scaledDp
import com.nordenor.wispasurvey.ui.scaledSp

class AddVegetationActivity : AppCompatActivity() {

    /**
     * Initialized in onCreate and only used when saving, to read the last known location.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Nullable because it is assigned in onCreate, after the result launchers below are
     * registered, and those callbacks must tolerate it being absent.
     */
    private var viewModel: AddVegetationViewModel? = null
    /**
     * Row of selectedSpecies that the next photo result belongs to. It is set by onAddPhotoClick
     * before any launcher starts, and it is read by the pickImage and takePicture callbacks.
     */
    private var currentPhotoTargetIndex: Int? = null
    /**
     * File Uri handed to the camera. TakePicture reports only success, so the image location must
     * be kept here until the callback runs.
     */
    private var tempImageUri: Uri? = null

    /**
     * GetContent delivers a null Uri when the user backs out of the picker. In that case, or when
     * no row is targeted, nothing is added; the null checks here are what the !! below relies on.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && currentPhotoTargetIndex != null) {
            viewModel?.onSpeciesPhotoAdded(currentPhotoTargetIndex!!, uri)
        }
    }

    /**
     * The camera writes into tempImageUri and reports only whether it succeeded, so the stored Uri
     * is what gets attached to the target row.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && tempImageUri != null && currentPhotoTargetIndex != null) {
            viewModel?.onSpeciesPhotoAdded(currentPhotoTargetIndex!!, tempImageUri!!)
        }
    }

    /**
     * When the permission is granted, the camera is launched for the row already stored in
     * currentPhotoTargetIndex. When it is refused, only a short toast is shown and no photo is
     * taken.
     */
    private val requestCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            launchCamera()
        } else {
            Toast.makeText(this, getString(R.string.work_permissions_denied), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The context returned by LocaleHelper.wrap becomes the activity's base, so getString and
     * stringResource later resolve their resources against it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    /**
     * A fresh Uri is created for every capture. If FileUtils.createTempImageUri returns null, the
     * camera is not launched and tempImageUri stays null.
     */
    private fun launchCamera() {
        tempImageUri = FileUtils.createTempImageUri(this)
        tempImageUri?.let { takePicture.launch(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        // Only the location client is created here; no location is requested until the user saves.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Taken here: a result that returns to a recreated activity arrives when it starts, before
        // the first composition. The target and the camera's Uri come back from the saved state; a
        // target row that a new view model no longer has is dropped.
        viewModel = ViewModelProvider(this)[AddVegetationViewModel::class.java]
        // getInt falls back to -1, and -1 is never inside indices, so a missing or cleared target
        // becomes null. For example, a saved 3 with only two species rows (indices 0..1) is also
        // dropped to null.
        currentPhotoTargetIndex = savedInstanceState?.getInt("photoTargetIndex", -1)?.takeIf { it in viewModel!!.selectedSpecies.value.indices }
        // The Uri was saved as a string in onSaveInstanceState; a missing entry leaves
        // tempImageUri null.
        tempImageUri = savedInstanceState?.getString("tempImageUri")?.let(Uri::parse)

        setContent {
            WISPASurveyTheme {
                // The same view model as the one taken in onCreate.
                val vm: AddVegetationViewModel = viewModel()
                
                // Until the view model exposes a non-null active field work, only a centered
                // progress indicator is shown and the form is not composed.
                val currentFieldWork by vm.activeFieldWork.collectAsState()

                if (currentFieldWork == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    AddVegetationScreen(
                        viewModel = vm,
                        onAddPhotoClick = { index, isCamera ->
                            currentPhotoTargetIndex = index
                            if (isCamera) {
                                // The camera runs at once if CAMERA is already granted. Otherwise
                                // the permission request goes first, and its callback launches the
                                // camera.
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    launchCamera()
                                } else {
                                    requestCameraPermission.launch(Manifest.permission.CAMERA)
                                }
                            } else {
                                pickImage.launch("image/*")
                            }
                        },
                        onSaveClick = {
                            saveVegetationWithLocation(vm)
                        },
                        onBackPress = { finish() }
                    )
                }
            }
        }
    }

    /**
     * null is stored as -1, which onCreate turns back into null through its indices check. The Uri
     * goes in as its string form and is parsed back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("photoTargetIndex", currentPhotoTargetIndex ?: -1)
        outState.putString("tempImageUri", tempImageUri?.toString())
    }

    // Saves with the last known location when available, otherwise without a location.
    private fun saveVegetationWithLocation(vm: AddVegetationViewModel) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            vm.saveVegetation(null) { finish() }
            return
        }
        try {
            // lastLocation may succeed with a null Location when the device has none cached, and
            // that null is passed to saveVegetation as is.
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

/**
 * Stateless with respect to the form data: every value is collected from the view model's state
 * flows, and every edit calls a view model method by row index. Only photo source selection is
 * kept locally, in photoPickerIndex.
 */
@Composable
fun AddVegetationScreen(
    viewModel: AddVegetationViewModel,
    onAddPhotoClick: (Int, Boolean) -> Unit,
    onSaveClick: () -> Unit,
    onBackPress: () -> Unit
) {
    val scrollState = rememberScrollState()
    val dominantFamilies by viewModel.dominantFamilies.collectAsState()
    val selectedSpecies by viewModel.selectedSpecies.collectAsState()
    val comment by viewModel.comment.collectAsState()
    val suggestions by viewModel.suggestions.collectAsState()
    // Species row whose name field currently owns the suggestion list, or null when none does.
    // Suggestions are drawn only under that row.
    val focusedIndex by viewModel.focusedSpeciesIndex.collectAsState()
    // Row whose photo source dialog is open. null means the dialog is hidden.
    var photoPickerIndex by remember { mutableStateOf<Int?>(null) }

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.veg_screen_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackPress) {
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
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(scaledDp(16)))

            // --- ПРЕВАЛИРУЮЩИЕ СЕМЕЙСТВА ---
            SectionTitle(stringResource(R.string.veg_dominant_families))

            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // These header weights (0.1, 0.65, 0.25) add up to 1 and match the weights of each
                // family row below, so the headers line up with the columns.
                Text("#", modifier = Modifier.weight(0.1f), fontSize = scaledSp(12), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.veg_family_name), modifier = Modifier.weight(0.65f), fontSize = scaledSp(12), fontWeight = FontWeight.Bold)
                Text("%", modifier = Modifier.weight(0.25f), fontSize = scaledSp(12), fontWeight = FontWeight.Bold)
            }

            dominantFamilies.forEachIndexed { index, dominantFamily ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Row numbers are shown one-based, while the index passed to the view model
                    // stays zero-based.
                    Text("${index + 1}", modifier = Modifier.weight(0.1f), fontSize = scaledSp(14))
                    CompactOutlinedTextField(
                        value = dominantFamily.name,
                        onValueChange = { viewModel.onFamilyNameChanged(index, it) },
                        label = "",
                        modifier = Modifier.weight(0.65f)
                    )
                    Spacer(Modifier.width(4.dp))
                    // A percentage of 0 is shown as an empty field. Input is reduced to its
                    // digits, so "1a5" becomes 15, and an empty field or a digit string too long
                    // for Int becomes 0. Values above 100 are not forwarded, so typing "250"
                    // leaves the stored value unchanged.
                    CompactOutlinedTextField(
                        value = if (dominantFamily.percentage == 0) "" else dominantFamily.percentage.toString(),
                        onValueChange = { entry: String ->
                            val value = entry.filter { it.isDigit() }.toIntOrNull() ?: 0
                            if (value <= 100) viewModel.onFamilyPercentageChanged(index, value)
                        },
                        label = "",
                        modifier = Modifier.weight(0.25f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            }

            // Appending a family row happens entirely in the view model; the list above recomposes
            // from dominantFamilies.
            IconButton(onClick = { viewModel.addFamilyRow() }) {
                Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colors.primary,
                    modifier = Modifier.size(scaledDp(28))
                )
            }

            Spacer(Modifier.height(scaledDp(16)))

            // --- ТАБЛИЦА ВИДОВ ---
            SectionTitle(stringResource(R.string.veg_species_section))

            // The species columns use weights 0.1, 0.55, 0.15 and 0.2, matching the row fields
            // below.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text("#", modifier = Modifier.weight(0.1f), fontSize = scaledSp(12), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.veg_species_name), modifier = Modifier.weight(0.55f), fontSize = scaledSp(12), fontWeight = FontWeight.Bold)
                Text("%", modifier = Modifier.weight(0.15f), fontSize = scaledSp(12), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.veg_photo_col), modifier = Modifier.weight(0.2f), fontSize = scaledSp(12), fontWeight = FontWeight.Bold)
            }

            selectedSpecies.forEachIndexed { index, species ->
                // Контейнер для поля ввода и списка подсказок ПОД ним
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("${index + 1}", modifier = Modifier.weight(0.1f), fontSize = scaledSp(14))

                        // Editing a name also marks the row as focused, so suggestions appear for
                        // the row being typed in. Losing focus clears the mark only when
                        // focusedIndex still points at this row, so that one row's blur does not
                        // hide another row's suggestions.
                        CompactOutlinedTextField(
                            value = species.name,
                            onValueChange = {
                                viewModel.onSpeciesNameChanged(index, it)
                                viewModel.onSpeciesFocusChanged(index)
                            },
                            label = "",
                            modifier = Modifier.weight(0.55f).onFocusChanged { focusState ->
                                if (focusState.isFocused) viewModel.onSpeciesFocusChanged(index)
                                else if (focusedIndex == index) { viewModel.onSpeciesFocusChanged(null) }
                            },
                            singleLine = true
                        )

                        Spacer(Modifier.width(4.dp))

                        // Uses the same digit filtering and 0 to 100 limit as the family
                        // percentage field above.
                        CompactOutlinedTextField(
                            value = if (species.percentage == 0) "" else species.percentage.toString(),
                            onValueChange = { entry: String ->
                                val value = entry.filter { it.isDigit() }.toIntOrNull() ?: 0
                                if (value <= 100) viewModel.onSpeciesPercentageChanged(index, value)
                            },
                            label = "",
                            modifier = Modifier.weight(0.15f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )

                        // The button only opens PhotoSourceDialog for this row; the choice of
                        // source is made there.
                        IconButton(
                            onClick = { photoPickerIndex = index },
                            modifier = Modifier.weight(0.2f).size(scaledDp(32))
                        ) {
                            // The icon tint changes once the row has at least one photo, which is
                            // the only sign on this screen that photos are attached.
                            val hasPhotos = species.photos.isNotEmpty()
                            Icon(Icons.Default.PhotoCamera, null, modifier = Modifier.size(20.dp),
                                tint = if(hasPhotos) Color(0xFF4CAF50) else MaterialTheme.colors.primary)
                        }
                    }

                    // --- СПИСОК ПОДСКАЗОК (под полем ввода) ---
                    if (focusedIndex == index && suggestions.isNotEmpty()) {
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(start = 32.dp, end = 32.dp, bottom = 8.dp),
                            shape = RoundedCornerShape(8.dp),
                            elevation = 4.dp
                        ) {
                            Column {
                                suggestions.forEach { suggestion ->
                                    val displayName = suggestion.russian_name ?: "Без названия"
                                    val sciName = suggestion.latin_name
                                    val finalDisplay = if (sciName.isNullOrBlank()) displayName else "$displayName ($sciName)"

                                    Text(
                                        text = finalDisplay,
                                        modifier = Modifier.fillMaxWidth()
                                            .clickable { viewModel.onPlantSelected(index, suggestion) }
                                            .padding(4.dp),
                                        fontSize = scaledSp(11)
                                    )
                                    Divider(color = Color.LightGray.copy(alpha = 0.5f))
                                }
                                // The extra "other" entry is always listed after the suggestions
                                // and selects a PlantData built from the localized label.
                                val otherLabel = stringResource(R.string.animal_other)
                                Text(
                                    text = otherLabel,
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { viewModel.onPlantSelected(index, PlantData(otherLabel, "")) }
                                        .padding(10.dp),
                                    color = MaterialTheme.colors.primary,
                                    fontSize = scaledSp(13)
                                )
                            }
                        }
                    }
                }
            }

            if (photoPickerIndex != null) {
                // onPick forwards this row and whether the camera was chosen to the activity's
                // onAddPhotoClick. photoPickerIndex is reset here only through onDismiss.
                PhotoSourceDialog(
                    onDismiss = { photoPickerIndex = null },
                    onPick = { isCamera: Boolean -> onAddPhotoClick(photoPickerIndex!!, isCamera) }
                )
            }

            // New species rows are added by the view model and appear through selectedSpecies.
            IconButton(onClick = { viewModel.addSpeciesRow() }) {
                Icon(Icons.Default.AddCircle, null, tint = MaterialTheme.colors.primary, modifier = Modifier.size(scaledDp(28)))
            }

            Spacer(Modifier.height(scaledDp(16)))

            // --- ПРИМЕЧАНИЕ ---
            SectionTitle(stringResource(R.string.obs_comment_label))
            // The comment is a single-line field whose text lives in the view model's comment
            // state.
            CompactOutlinedTextField(
                value = comment,
                onValueChange = { viewModel.onCommentChanged(it) },
                label = stringResource(R.string.veg_comment_hint),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            Spacer(Modifier.height(scaledDp(24)))
            // Saving is delegated to the activity, which adds the location when it can and
            // finishes after the view model reports completion.
            PrimaryButton(stringResource(R.string.obs_save), onClick = onSaveClick)
            Spacer(Modifier.height(scaledDp(16)))
        }
    }
}
