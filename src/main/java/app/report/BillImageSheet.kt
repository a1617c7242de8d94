/*
 * Shows a bottom sheet holding up to four images of one bill and, on confirm, uploads the current
 * set. onCreate must run first so capture exists. onViewCreated reads the order id and type id
 * from the arguments, then loadPhotos builds the PhotoFragment from them. uploadAll sends one
 * upload per slot 1..4 and merges the results into a single Boolean. A failed upload asks the user
 * whether to retry, and declining counts that slot as a success.
 */
package app.report

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BaseResponse
import entry.BillImage
import java.io.File
import app.util.DialogUtils
import app.util.StringUtils
import app.api.CaptureFactory
import app.api.FileRequestBody
import loader.DataLoader
import flow.FlowWarp

class BillImageSheet : BottomSheetDialogFragment() {


    /**
     * Stays 0 until onViewCreated reads the arguments, and also when the argument is missing.
     */
    private var orderId: Int = 0
    private var orderTypeId: Int = 0

    /**
     * Set in loadPhotos; uploadAll reads existingFiles from it, so it must run after loadPhotos.
     */
    private lateinit var photosViewFragment: PhotoFragment
    private lateinit var capture: DataLoader



    private fun loadPhotos()
    {
        val builder = PopupBuilder(requireContext(), 4)
            .addTitle("")
        // `1 until 5` yields slots 1 to 4, one thumbnail each, matching the four uploads in
        // uploadAll.
        for (index in 1 until 5) {
            builder.addThumb(StringUtils.buildApiUrl("BSImageBill.api",
                StringUtils.concat(orderId, ',', orderTypeId, ',', index, ',', BaseApplication.getUserID())))
        }
        photosViewFragment = builder.build().createWindow()
            .setEditable(true)
        childFragmentManager.beginTransaction().replace(R.id.linearLayout,photosViewFragment).commit()
    }

    /**
     * el is the slot number, sent as ImageName. When del is true, the bill id is negated, so order
     * 12 is sent as -12. On an error the dialog's first button calls uploadImage again with the
     * same arguments and forwards that outcome, so retries can repeat. The second button emits
     * true, so a skipped slot does not fail the batch.
     */
    private fun uploadImage(file: File, del: Boolean, el: Int): FlowWarp<Boolean> {
        return capture.uploadBill(
            BaseApplication.getUID()+"/"+BaseApplication.getBookName(),
            BillImage(
                UserId = BaseApplication.getUserID().toString(),
                BillId = StringUtils.nullToEmpty(orderId * if (del) -1 else 1),
                BillTypeId = StringUtils.nullToEmpty(orderTypeId),
                ImageName = el.toString(),
                Particulars = "",
                UploadStation = "Android",
                Filesize = file.length().toString()
            ), FileRequestBody(file)
        ).map(BaseResponse::requireSuccess as (BaseResponse) -> Boolean )
            .onErrorResumeNext { e ->
             FlowWarp.create<Boolean> { emitter ->
                DialogUtils.showDialog(context,
                    StringUtils.concat("图片", el, e.message, "上传失败,是否重试?"),
                        DialogInterface.OnClickListener { _, _ ->

                            uploadImage(file,del,el).subscribe(lifecycle,
                                { success ->
                                    emitter.onSuccess(success)
                                    emitter.onComplete()
                                },{err->
                                    emitter.onError(err)
                                })
                        },
                        DialogInterface.OnClickListener { _, _ ->
                            emitter.onSuccess(true)
                            emitter.onComplete()
                        }, false)
            }
        }
    }

    private fun uploadAll()
    {
        // Slot n uses list entry n-1; slots past the end of the list get an unnamed File, and
        // StringUtils.isEmpty on the file decides whether the slot is sent as a deletion.
        val files=photosViewFragment.existingFiles

        val uploads=(1..4).map { index->
            val file= files.getOrNull(index-1) ?: File("")
            val deleteImage=StringUtils.isEmpty(file)
            uploadImage(file, deleteImage,index)
        }
        // The && reduce yields true only if every slot emitted true. Because a declined retry
        // emits true, the success toast can still appear after a skipped slot. Any error reaching
        // here shows the error and leaves the sheet open.
        FlowWarp.merge(uploads).reduce { a, b -> a&&b  }.subscribe(lifecycle,
            {
                DialogUtils.toast(context,"图片更新成功")
                dismiss()
            },
            {
                DialogUtils.showError(context,it)

            })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loader is created before any upload, with FORCE_NET passed to the factory.
        capture = CaptureFactory.getInstance(this.envProvider(), CaptureFactory.FORCE_NET)
        // Back presses and outside touches do not dismiss the sheet; only the confirm flow or the
        // cancel button close it.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_billsimage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        orderId = arguments?.getInt("orderid", 0) ?: 0
        orderTypeId = arguments?.getInt("ordertypeid", 0) ?: 0
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            //刷新订单图片
            uploadAll()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
        // Runs after the ids are read because every thumbnail URL is built from them.
        loadPhotos()
    }
}
