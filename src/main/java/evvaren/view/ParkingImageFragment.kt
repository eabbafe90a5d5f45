/*
 * Serves as the view for ParkingImagePresenter in a parking photo flow. The presenter decides
 * which dialogs, loading state and camera launches happen, and the fragment reports each user
 * choice back through presenter method references. A camera intent is built for a file name fixed
 * when the fragment is constructed and started through an activity result launcher. On success the
 * captured file is read back and scaled inside lifecycleScope, then handed to onPhotoTaken. A
 * cancelled camera asks for the photo dialog again. Booking id and vehicle type come from the
 * arguments that newInstance sets.
 */
package evvaren.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import common.closeView
import ay.runWhenAttached
import dialog.DialogTexts
import c10.ImageFileHelper
import c10.ImageScaler
import c10.ImageType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import common.result.Result
import common.result.failure
import dialogs.AlertDialogFragment
import dialogs.AlertDialogFragment.ChoiceDialogOrientation
import dialogs.InfoDialogFragment
import java.io.File
import evvaren.ParkingImagePresenter
import extensions.FragmentTags
import kotlinx.coroutines.launch
import logging.Logger
import rn.BaseFragment
import seat.code.emobility.core.view.loading.Loading
import strings.DialogStrings
import tn.withArguments
import uv.DialogColors
import uv.DialogIcons
import uv.FragmentLayout
import vx.CameraStrings
import xv.ContextProvider
import org.kodein.di.instance

internal class ParkingImageFragment : BaseFragment(
    FragmentLayout.PARKING_IMAGE
), ParkingImagePresenter.ParkingImageView {

    /**
     * Both dependencies come from the Kodein container through property delegates, so each is
     * resolved on first access and not at construction.
     */
    private val presenter: ParkingImagePresenter by ContextProvider.di().instance()
    private val loading: Loading by ContextProvider.di().instance()

    /**
     * Computed once per instance, e.g. a clock of 1700000000000 gives
     * "parking_image_1700000000000"; the intent, the capture lookup and the scaled copy all derive
     * their names from this value.
     */
    private val imageFileName =
        String.format(FORMAT_IMAGE_NAME, System.currentTimeMillis())

    override fun initPresenter(savedInstanceState: Bundle?) {
        // The flag is true only on a fresh start with no saved state, which lets the presenter
        // tell first creation from recreation.
        presenter.attach(this, savedInstanceState == null)
    }

    override fun showPhotoDialog(dialogTexts: DialogTexts) {
        // The isAdded guard matters because childFragmentManager throws when the fragment is not
        // attached, so a late presenter call just shows nothing.
        if (isAdded) {
            // tagOf yields the tag string that becomes the run receiver, so the dialog is added
            // under that tag; positive starts a photo and negative ends without one.
            FragmentTags
                .tagOf(AlertDialogFragment::class)
                .run { childFragmentManager.beginTransaction().add(AlertDialogFragment.newInstance(
                    image = DialogIcons.INFO,
                    iconColor = DialogColors.PRIMARY,
                    title = dialogTexts.title,
                    body = dialogTexts.message,
                    verticalPositiveButton = dialogTexts.positiveButton,
                    verticalOrientation = ChoiceDialogOrientation.VERTICAL,
                    horizontalNegativeButton = dialogTexts.negativeButton,
                    horizontalNeutralButton = dialogTexts.neutralButton,
                    onPositive = presenter::onTakePhoto,
                    onNegative = presenter::onEndWithoutPhoto
                ), this).commit() }
        }
    }

    override fun showPhotoDialogWithGallery(dialogTexts: DialogTexts) {
        if (isAdded) {
            // The dialog is not cancelable and shows only the negative button text, so dismissing
            // it is the only way on, and that starts a photo.
            FragmentTags
                .tagOf(InfoDialogFragment::class)
                .run { childFragmentManager.beginTransaction().add(InfoDialogFragment.newInstance(
                    image = DialogIcons.INFO,
                    title = dialogTexts.title,
                    body = dialogTexts.message,
                    button = dialogTexts.negativeButton,
                    cancelable = false,
                    onDismiss = presenter::onTakePhoto
                ), this).commit() }
        }
    }

    override fun showPermissionDenied() {
        if (isAdded) {
            // Dismissing the camera permission notice loops back to the photo dialog request
            // rather than closing.
            FragmentTags
                .tagOf(InfoDialogFragment::class)
                .run { childFragmentManager.beginTransaction().add(InfoDialogFragment.newInstance(
                    image = DialogIcons.CAMERA,
                    title = getString(CameraStrings.CAMERA_PERMISSION_TITLE),
                    body = getString(CameraStrings.CAMERA_PERMISSION_SUBTITLE),
                    button = getString(CameraStrings.CAMERA_PERMISSION_BUTTON),
                    onDismiss = presenter::onPhotoDialogRequested
                ), this).commit() }
        }
    }

    override fun close() {
        closeView()
    }

    override fun showLoading() = loading.show(this)

    override fun showUploadError() {
        // An upload error shows no message here; it sends the flow back to taking a new photo.
        runWhenAttached {
            presenter.onTakePhoto()
        }
    }

    override fun dismissProgress() = loading.hide(this)

    override fun openCamera() {
        // A failed launch is logged and reported, and the photo dialog shows again.
        try {
            createCameraIntent()?.let { intent ->
                cameraLauncher.launch(intent)
            }
        } catch (e: Throwable) {
            Logger.exception(e)
            FirebaseCrashlytics.getInstance().recordException(e)
            presenter.onPhotoDialogRequested()
        }
    }

    override fun hasPermission(): Boolean {
        // Permission is judged from the intent: a missing context, a null intent or an intent
        // without extras all count as no permission.
        val cameraIntent = createCameraIntent()
        return cameraIntent != null && cameraIntent.extras != null
    }

    override fun requestPermission() {
        // Despite its name, this only shows a photo error notice, and dismissing it ends the flow
        // without a photo.
        if (isAdded) {
            FragmentTags
                .tagOf(InfoDialogFragment::class)
                .run { childFragmentManager.beginTransaction().add(InfoDialogFragment.newInstance(
                    image = DialogIcons.ERROR,
                    title = getString(DialogStrings.PHOTO_ERROR_TITLE),
                    body = getString(DialogStrings.PHOTO_ERROR_SUBTITLE),
                    button = getString(DialogStrings.PHOTO_ERROR_POSITIVE),
                    onDismiss = presenter::onEndWithoutPhoto
                ), this).commit() }
        }
    }

    /**
     * Both getters throw IllegalArgumentException when the argument is absent; newInstance always
     * sets both keys.
     */
    override fun getParkingId() = arguments?.getString(EXTRA_BOOKING_ID)
        ?: throw IllegalArgumentException(ARGUMENT_ERROR)

    override fun getVehicleTypeName() = arguments?.getString(EXTRA_VEHICLE_TYPE)
        ?: throw IllegalArgumentException(VEHICLE_TYPE_ARGUMENT_ERROR)

    /**
     * With no context nothing happens; a capture failure is only logged, with no presenter call.
     */
    private fun handleResult(intent: Intent?) {
        context?.let { ctx ->
            when (val imageFileResult = captureImageFile(ctx, imageFileName, intent)) {
                is Result.Success -> {
                    val imageSource = imageFileResult.value
                    // Scaling is a suspend call in lifecycleScope, so it is cancelled if the
                    // fragment's lifecycle is destroyed before it finishes.
                    lifecycleScope.launch {
                        when (val result = scaleImage(
                            imageSource,
                            imageFileName,
                            ImageType.SCALED
                        )
                        ) {
                            is Result.Success -> presenter.onPhotoTaken(result.value)
                            is Result.Failure -> {
                                // A scaling failure is logged and then closes the flow instead of
                                // retrying.
                                Logger.warn("Error $ERROR_SCALING")
                                presenter.onCloseRequested()
                            }
                        }
                    }
                }
                is Result.Failure -> Logger.error("$ERROR_IMAGE_FILE $imageFileName")
            }
        }
    }

    private fun captureImageFile(
        context: Context,
        fileName: String,
        intent: Intent?
    ): Result<Unit, File> {
        // The suffix must match the one createCameraIntent uses, or the helper looks for a
        // different file than the camera wrote.
        val name = fileName + ImageType.SOURCE.name
        return ImageFileHelper.captureImage(context, intent, name)
    }

    private fun createCameraIntent(): Intent? {
        return context?.run {
            ImageFileHelper.createIntent(this, imageFileName + ImageType.SOURCE.name)
        }
    }

    // Without a context or a scaling result the image is reported as failed.
    private suspend fun scaleImage(
        imageFile: File,
        documentId: String,
        imageType: ImageType
    ): Result<Unit, File> = context?.let { context ->
        when (val result =
            ImageScaler.scale(context, imageFile, documentId + imageType)) {
            is Result.Success -> Result.Success(result.value)
            is Result.Failure -> {
                // The scaler's error is kept only in this log line; callers receive a bare Unit
                // failure.
                Logger.warn(
                    "$ERROR_IMAGE $documentId image error for type:${imageType.name} error: ${result.error}"
                )
                Result.Failure(Unit)
            }
            null -> failure(Unit)
        }
    } ?: failure(Unit)

    override fun hideLoading() {
        // Without a context neither clear nor release runs.
        context?.let { ctx ->
            ImageFileHelper.clear(ctx)
            ImageScaler.release(ctx)
        }
    }

    /**
     * Registered in a property initializer so the launcher exists before the fragment is created,
     * as registerForActivityResult requires.
     */
    private val cameraLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                // Result codes other than canceled and OK fall through both branches and are
                // ignored.
                presenter.onPhotoDialogRequested()
            } else if (result.resultCode == Activity.RESULT_OK) {
                handleResult(result.data)
            }
        }

    companion object {
        private const val ARGUMENT_ERROR = "The Booking ID argument must not be null."
        private const val VEHICLE_TYPE_ARGUMENT_ERROR = "The Vehicle Type argument must not be null."
        private const val EXTRA_BOOKING_ID = "extra:bookingId"
        private const val EXTRA_VEHICLE_TYPE = "extra:vehicleType"
        private const val FORMAT_IMAGE_NAME = "parking_image_%d"
        private const val ERROR_IMAGE = "UploadDocuments - Get document"
        private const val ERROR_IMAGE_FILE =
            "UploadDocuments - Something went wrong getting the image File from result for document"
        private const val ERROR_SCALING = "scaling parking image"

        /**
         * Stores the two values under the keys that getParkingId and getVehicleTypeName read back.
         */
        fun newInstance(bookingId: String, vehicleType: String) =
            ParkingImageFragment()
                .withArguments(
                    EXTRA_BOOKING_ID to bookingId,
                    EXTRA_VEHICLE_TYPE to vehicleType
                )
    }
}
