/*
 * A bottom sheet for creating or editing one print entry, which is either text with heighten,
 * bold, center and QR code options, or a grayscale image. The PrintItem under the "item" argument
 * prefills the controls. A camera or gallery pick goes through launchForResult, and its queued
 * callback sends the result to handleActivityResult, which fills file and calls loadImage to
 * scale, grayscale, rewrite and preview the image. The file field is shared by these steps and by
 * confirm, which saves its name as the item title. Confirm builds a PrintItem, hands it to
 * listener and dismisses the sheet, so listener must be set before the sheet is used.
 */
package app.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import scan.ScanResult
import model.ScannerObserver
import print.PrintItem
import app.order.loadScaledBitmap
import app.util.DialogUtils
import app.databinding.PrintSheetBinding
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Serves as the one click listener for every button and check box wired in onViewCreated, and
 * dispatches by view id.
 */
class PrintSettingsSheet : BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Receives the finished PrintItem on confirm, once, just before the sheet dismisses.
     */
    interface OnSaveListener {
        fun onSave(printItem: PrintItem)
    }

    private fun loadImage() {
        // Reads the current file, maps the emitted bitmap through grayscaleAndSave on the IO
        // dispatcher because that step writes to disk, and sends the result to showPreview or any
        // error to printError, tied to the fragment's lifecycle.
        loadScaledBitmap(file, file, Point(800, 800))
            .map { grayscaleAndSave(it) }
            .flowOn(Dispatchers.IO)
            .subscribe(lifecycle, { showPreview(it) }, { printError(it) })
    }

    /**
     * 把图片变成黑白的，并保存到文件.
     */
    private fun grayscaleAndSave(bitmap: Bitmap): Bitmap {
        // A fresh ARGB_8888 bitmap of the same size receives the filtered drawing, so the input
        // bitmap is left unchanged.
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(result).apply {
            val paint = Paint()
            val cm = ColorMatrix().apply {
                // With saturation 0 the matrix maps each pixel to a weighted gray, which removes
                // all colour.
                setSaturation(0f)
            }
            paint.colorFilter = ColorMatrixColorFilter(cm)
            drawBitmap(bitmap, 0f, 0f, paint)
        }
        // Overwrites the file that was just read, so the name confirm later saves points to the
        // grayscale JPEG. Quality 100 keeps compression loss as low as it goes.
        FileOutputStream(file).use {
            result.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
        }
        return result
    }

    /**
     * 设置预览
     */
    private fun showPreview(bitmap: Bitmap) {
        binding.imageView.setImageBitmap(bitmap)
    }

    private fun printError(e: Throwable) {
        e.printStackTrace()
    }

    /**
     * The host must assign this before confirm is tapped; being lateinit, an unset listener throws
     * at that point.
     */
    lateinit var listener: OnSaveListener

    /*
		Intent使用ActivityResultLauncher来代替
		 */
    fun launchForResult(intent: Intent, requestCode: Int) {
        // The callback is queued before the launch so that dispatchActivityResult, which takes
        // callbacks in launch order, pairs this result with this requestCode.
        pendingResults.add(ActivityResultCallback { activityResult ->
            handleActivityResult(
                requestCode = requestCode,
                resultCode = activityResult.resultCode,
                data = activityResult.data
            )
        })
        startActivityRequestLauncher.launch(intent)
    }

    /**
     * Only RESULT_OK is handled. A cancelled pick leaves file at a path that may not exist, which
     * confirm checks before saving.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Camera request: the capture app wrote straight to file through EXTRA_OUTPUT, so
                // the file only needs to exist.
                1 -> {
                    if (file.exists()) {
                        loadImage()
                    }
                }

                2 -> {
                    // Gallery request: the picked content is copied into file, replacing anything
                    // already there, before it is loaded.
                    data?.data?.let { imageUri ->
                        try {
                            context?.contentResolver?.openInputStream(imageUri)?.use { input ->
                                FileOutputStream(file).use { output ->
                                    input.copyTo(output)
                                    output.flush()
                                }
                            }
                            // Runs even when no stream was opened. Failures inside loadImage go to
                            // printError, not to this catch.
                            loadImage()
                        } catch (e: Exception) {
                            e.printStackTrace(System.err)
                            DialogUtils.showToast(context, "打开图片失败！")
                        }
                    }
                }
            }
        }
    }

    private fun populateFromArguments() {
        val printItem = arguments?.getParcelable<PrintItem>("item")
        // Position 0 means head; a missing item or head false selects position 1.
        binding.alignSpinner.setSelection(if (printItem?.head == true) 0 else 1)
        printItem?.run {
            // An image item stores its file name as title, so the file is rebuilt under
            // printImages and shown with Glide; an empty title falls through to text mode.
            if (image && title.isNotEmpty()) {
                binding.imageCheck.isChecked = true
                this@PrintSettingsSheet.file = File(context?.getExternalFilesDir("printImages"), title)
                Glide.with(binding.imageView)
                    .load(this@PrintSettingsSheet.file)
                    .into(binding.imageView)
            } else {
                binding.textCheck.isChecked = true
                binding.heightenCheck.isChecked = heighten
                binding.boldCheck.isChecked = bold
                binding.centerCheck.isChecked = center
                binding.contentEdit.setText(title)
                // The listener is attached before isChecked is set so that a saved qrCode of true
                // fires it and disables the three style boxes.
                binding.qrCodeCheck.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                    updateFieldStates(buttonView, isChecked)
                }
                binding.qrCodeCheck.isChecked = qrCode
            }
        }
    }

    /**
     * QR code output excludes the style options: checking it disables heighten, bold and center,
     * and unchecking enables them again.
     */
    private fun updateFieldStates(buttonView: CompoundButton, isChecked: Boolean) {
        binding.heightenCheck.isEnabled = !isChecked
        binding.boldCheck.isEnabled = !isChecked
        binding.centerCheck.isEnabled = !isChecked
    }

    /**
     * One scanner instance is reused for every search tap.
     */
    private val scanner = ScanDialogFragment()

    // 按启动顺序保存每次启动对应的结果回调
    private val pendingResults = ConcurrentLinkedQueue<ActivityResultCallback<ActivityResult>>()
    private lateinit var binding: PrintSheetBinding
    /**
     * Target image path. It is set by onImageSourceChosen or populateFromArguments and read by
     * loadImage, grayscaleAndSave and confirm.
     */
    private lateinit var file: File
    private lateinit var startActivityRequestLauncher: ActivityResultLauncher<Intent>

    /**
     * Takes the oldest pending callback; if the queue is empty, the result is dropped.
     */
    private fun dispatchActivityResult(result: ActivityResult) {
        pendingResults.poll()?.onActivityResult(result)
    }

    /**
     * The trimmed scan text replaces the content and the scanner closes. The false return is what
     * the result handler receives.
     */
    private fun onScanResult(result: ScanResult): Boolean {
        setContentText(result.text.trim())
        scanner.dismiss()
        return false
    }

    private fun onImageSourceChosen(item: String, which: Int) {
        // which is the index picked in the list dialog: 0 for camera, 1 for gallery.
        when (which) {
            0 -> {
                // Each choice starts a new file named by the current time in milliseconds, so
                // earlier images are not overwritten.
                file = File(
                    context?.getExternalFilesDir("printImages"),
                    System.currentTimeMillis().toString() + ".jpg"
                )
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    // The host activity must be a BaseActivity, which supplies the URI the camera
                    // writes to.
                    putExtra(MediaStore.EXTRA_OUTPUT, (activity as BaseActivity).getFileUri(file))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.let { launchForResult(Intent.createChooser(it, "请选择"), 1) }
            }

            1 -> {
                file = File(
                    context?.getExternalFilesDir("printImages"),
                    System.currentTimeMillis().toString() + ".jpg"
                )
                Intent(Intent.ACTION_PICK).apply {
                    type = "image/*"
                    putExtra(MediaStore.EXTRA_OUTPUT, (activity as BaseActivity).getFileUri(file))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.let { launchForResult(Intent.createChooser(it, "请选择"), 2) }
            }
        }
    }

    /**
     * Only toggles visibility. The mode saved on confirm is read from textCheck, not from this
     * group.
     */
    private fun onModeChanged(radioGroup: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.imageRadio -> {
                binding.textLayout.visibility = View.GONE
                binding.imageView.visibility = View.VISIBLE
            }

            R.id.textRadio -> {
                binding.textLayout.visibility = View.VISIBLE
                binding.imageView.visibility = View.GONE
            }
        }
    }

    private fun setContentText(contentText: String) {
        binding.contentEdit.setText(contentText)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered in onAttach because registerForActivityResult must run before the fragment is
        // started.
        startActivityRequestLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            dispatchActivityResult(it)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // The handler is reset on each tap, and isAdded stops the same fragment from being
                // shown twice, which the fragment manager rejects.
                scanner.setResultHandler { onScanResult(it) }
                if (!scanner.isAdded) {
                    scanner.show(childFragmentManager, "scanner")
                }
            }

            R.id.double_heigth, R.id.bold, R.id.center -> {
                // The box toggles before onClick runs, so this reads its new state. The QR box is
                // enabled from this one clicked box: checking it disables QR.
                binding.qrCodeCheck.isEnabled = !(v as CheckBox).isChecked
            }

            R.id.qrcode -> {
                // The state has already toggled here, so the negation gives the style boxes'
                // enabled state: a checked QR box disables them.
                val isChecked = !(v as CheckBox).isChecked
                binding.heightenCheck.isEnabled = isChecked
                binding.boldCheck.isEnabled = isChecked
                binding.centerCheck.isEnabled = isChecked
            }

            R.id.confirm -> {
                // Text mode is decided by textCheck alone; anything else is saved as an image.
                val isText = binding.textCheck.isChecked
                if (isText) {
                    if (binding.contentEdit.text.trim().toString().isNotEmpty()) {
                        val result = binding.contentEdit.text.trim().toString()
                        val isHead = binding.alignSpinner.selectedItemPosition == 0
                        // isText is true in this branch, so each flag equals its check box.
                        val isBold = isText && binding.boldCheck.isChecked
                        val isHeighten = isText && binding.heightenCheck.isChecked
                        val isCenter = isText && binding.centerCheck.isChecked
                        val isQrCode = isText && binding.qrCodeCheck.isChecked
                        // The last argument, !isText, marks the item as an image. The value 4 is
                        // passed unchanged in both branches.
                        val printItem = PrintItem(
                            result,
                            4,
                            isHead,
                            isBold,
                            isHeighten,
                            isCenter,
                            isQrCode,
                            !isText
                        )
                        listener.onSave(printItem)
                        dismiss()
                    } else {
                        DialogUtils.showToast(context, "请设置自定义内容")
                    }

                } else {
                    // file is set only after an image source is chosen or an image item is
                    // loaded, so it may still be uninitialized here.
                    if (::file.isInitialized && file.exists()) {
                        // In image mode every style flag is false because isText is false. The
                        // title is only the file name, for example a millisecond count plus .jpg,
                        // which populateFromArguments resolves again under printImages.
                        val result = file.name
                        val isHead = binding.alignSpinner.selectedItemPosition == 0
                        val isBold = isText && binding.boldCheck.isChecked
                        val isHeighten = isText && binding.heightenCheck.isChecked
                        val isCenter = isText && binding.centerCheck.isChecked
                        val isQrCode = isText && binding.qrCodeCheck.isChecked
                        val printItem = PrintItem(
                            result,
                            4,
                            isHead,
                            isBold,
                            isHeighten,
                            isCenter,
                            isQrCode,
                            !isText
                        )
                        listener.onSave(printItem)
                        dismiss()
                    } else {
                        DialogUtils.showToast(context, "请设置图片")
                    }
                }

            }

            R.id.image -> {
                // The index chosen in this dialog goes to onImageSourceChosen.
                DialogUtils.showListDialog(
                    context, "选择图片来源", arrayOf("拍照", "选择相册"), true, ::onImageSourceChosen
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // binding is assigned here, so no method that uses it may run before onCreateView.
        binding = PrintSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.searchButton.setOnClickListener(this)
        binding.heightenCheck.setOnClickListener(this)
        binding.boldCheck.setOnClickListener(this)
        binding.centerCheck.setOnClickListener(this)
        binding.qrCodeCheck.setOnClickListener(this)
        binding.imageView.setOnClickListener(this)
        binding.confirmButton.setOnClickListener(this)

        binding.customerGroup.setOnCheckedChangeListener(::onModeChanged)

        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            requireContext().resources.getStringArray(R.array.customer_position)
        )
        binding.alignSpinner.adapter = adapter
        // Runs after the adapter is set because setSelection needs the spinner's entries.
        populateFromArguments()

        // Each value scannedData emits replaces the content text, just as a dialog scan does.
        ScannerObserver(requireContext(), lifecycle).scannedData.observe(this, ::setContentText)
    }
}
