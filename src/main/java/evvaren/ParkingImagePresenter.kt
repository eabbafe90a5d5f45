/*
 * Drives a parking photo flow for the view held by BasePresenter. When the view becomes visible,
 * or a dialog is requested, it either asks for permission or shows a photo dialog. The dialog
 * texts come from DialogTextsProvider and depend on the app configuration. Taking a photo tracks a
 * click, requests camera access inside a coroutine, and then opens the camera or reports denial. A
 * taken photo is uploaded under the view's parking id: success tracks PhotoSentEvent and closes,
 * failure logs and shows an upload error, and loading is hidden either way.
 */
package evvaren

import analytics.Analytics
import presenter.BasePresenter
import ui.BaseView
import events.ClickEvent
import environment.Environment
import dialog.DialogTexts
import common.result.Result
import java.io.File
import logging.Logger
import parkingevents.ParkingImageEvent
import parkingevents.PhotoSentEvent
import permissions.PermissionsChecker
import permissiontypes.PermissionResult
import permissiontypes.PermissionType
import tracking.Tracker
import usecase.PostParkingImageUseCase
import vehicle.VehicleType

class ParkingImagePresenter(
    private val postParkingImageUseCase: PostParkingImageUseCase,
    private val dialogsTextsDelegate: DialogTextsProvider,
    private val permissionsChecker: PermissionsChecker,
    private val tracker: Tracker
) : BasePresenter<ParkingImagePresenter.ParkingImageView>() {

    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            showPhotoDialog()
        }
    }

    /**
     * Returns null and does nothing when getView() yields no view.
     */
    fun onCloseRequested(): Unit? = getView()?.close()

    fun onPhotoTaken(file: File) {
        launch {
            // The view is read once here only to get the parking id. Later steps call getView()
            // again, so each one is skipped if that returns null after the upload suspends.
            val view = getView() ?: return@launch
            getView()?.showLoading()

            when (postParkingImage(view.getParkingId(), file)) {
                is Result.Success -> {
                    Analytics.track(PhotoSentEvent(), tracker)
                    getView()?.close()
                }
                is Result.Failure -> {
                    Logger.error("Error sending parking image")
                    getView()?.showUploadError()
                }
            }
            // Runs after both outcomes, so on success it follows close().
            getView()?.hideLoading()
            getView()?.dismissProgress()
        }
    }

    fun onPhotoDialogRequested() {
        showPhotoDialog()
    }

    // Requests the permission first; otherwise shows the dialog variant chosen by the app configuration.
    private fun showPhotoDialog() {
        getView()?.let { view ->
            val dialogTexts = dialogsTextsDelegate.createDialogTexts(view.getVehicleTypeName().toVehicleType())
            if (!view.hasPermission()) {
                view.requestPermission()
            } else if (Environment.current().isGalleryEnabled()) {
                view.showPhotoDialogWithGallery(dialogTexts)
            } else {
                view.showPhotoDialog(dialogTexts)
            }
        }
    }

    fun onTakePhoto() {
        launch {
            Analytics.track(
                ClickEvent(PARKING_IMAGE_CATEGORY, TAKE_PHOTO_LABEL_NAME), tracker
            )
            when (val result = requestCameraPermission()) {
                is Result.Success -> {
                    // A PermissionResult other than GRANTED or DENIED leaves the view unchanged.
                    when (result.value) {
                        PermissionResult.GRANTED -> getView()?.openCamera()
                        PermissionResult.DENIED -> getView()?.showPermissionDenied()
                        else -> Unit
                    }
                }
                is Result.Failure -> {
                    Logger.error("Camera permission denied exception ${result.value} ")
                    getView()?.showPermissionDenied()
                }
            }
        }
    }

    fun onEndWithoutPhoto() {
        Analytics.track(
            ParkingImageEvent(PARKING_IMAGE_CATEGORY, END_WITHOUT_PHOTO), tracker
        )
        // Loading is hidden before closing; nothing happens when no view is attached.
        getView()?.let { view ->
            view.hideLoading()
            view.close()
        }
    }

    interface ParkingImageView : BaseView {

        fun hasPermission(): Boolean
        fun getParkingId(): String
        fun openCamera()
        fun showPermissionDenied()
        fun close()
        fun showUploadError()
        fun dismissProgress()
        fun showLoading()
        fun getVehicleTypeName(): String
        fun showPhotoDialog(dialogTexts: DialogTexts)
        fun showPhotoDialogWithGallery(dialogTexts: DialogTexts)
        fun requestPermission()
        fun hideLoading()
    }

    companion object {
        private const val PARKING_IMAGE_CATEGORY = "Parking Image dialog"
        private const val TAKE_PHOTO_LABEL_NAME = "Take Photo"
        private const val END_WITHOUT_PHOTO = "End Without Photo"
    }

    private suspend fun postParkingImage(parkingId: String, photo: File) = execute {
        postParkingImageUseCase(parkingId, photo)
    }

    private suspend fun requestCameraPermission() = execute {
        permissionsChecker.requestPermission(PermissionType.CAMERA_ACCESS)
    }

    /**
     * The name must match a VehicleType constant exactly, including case; for example "car" does
     * not match CAR, and valueOf throws IllegalArgumentException.
     */
    private fun String.toVehicleType(): VehicleType = VehicleType.valueOf(this)
}
