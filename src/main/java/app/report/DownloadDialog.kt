/*
 * Downloads a URL given in the arguments to the file path given under "path", showing percent
 * progress, and then by default offers to open the file. onCreate fixes the target file.
 * onViewCreated sets the bar's maximum to 100 and starts the download on Dispatchers.IO, which
 * emits 0 first and then each changed percentage. On failure the partial file is deleted, onError
 * runs and the dialog closes. On completion onFinish receives the file and context. onError and
 * onFinish are public vars that callers can replace.
 */
package app.report

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity as FileUriActivity
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.math.roundToInt
import app.util.DialogUtils
import flow.FlowWarp
import kotlinx.coroutines.Dispatchers

class DownloadDialog : DialogFragment() {
    /**
     * Despite its name this holds the target File; it comes from the "path" argument in onCreate.
     */
    private lateinit var fileName: File
    var onError:(Throwable)->Unit={
        DialogUtils.toast(activity,"下载失败，请检查后重试")
        it.printStackTrace()
    }
    @SuppressLint("CheckResult")
    private  fun downloadFile(uRl:String){
        FlowWarp
            .just(uRl).concatMap { link ->
                FlowWarp.create<Int> { emitter ->
                    emitter.onSuccess(0)
                    // The output stream is opened before runCatching so that the failure branch
                    // below can close it.
                    val destFile = FileOutputStream(fileName)
                    var connStream: java.io.InputStream? = null
                    val result = kotlin.runCatching {
                        val url = URL(link)
                        val conn = url.openConnection()
                        // Both timeouts are in milliseconds: 8 s to connect and 180 s between
                        // reads.
                        conn.setConnectTimeout(8000)//连接超时为8秒
                        conn.setReadTimeout(180000)
                        conn.setRequestProperty(
                            "Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"
                        )
                        conn.setRequestProperty("connection", "Keep-Alive")
                        conn.setRequestProperty("Charsert", "UTF-8")

                        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,ja;q=0.6," +
                                "en;q=0.4,zh-TW;q=0.2")

                        conn.setRequestProperty("device", "android")
                        // contentLength is -1 when the server sends no length. The percent then
                        // comes out negative, and the >= 0 check keeps the bar at 0.
                        val totalLen: Int = conn.contentLength
                        val inputStream = conn.getInputStream()
                        connStream = inputStream
                        // Data is read in 1 KB chunks; read returns -1 at the end of the stream,
                        // which ends the loop.
                        val buffer = ByteArray(1024)
                        var len = inputStream.read(buffer)
                        var salLen = 0

                        var lastPercent = 0
                        while (len >= 0) {
                            destFile.write(buffer, 0, len)
                            salLen += len

                            // For example, with totalLen 2048, the first 1024 bytes give
                            // 1024*100/2048 = 50.
                            val percent = (salLen.toFloat() * 100 / totalLen).roundToInt()
                            // A value is emitted only when the rounded percent changes, so a known
                            // length yields at most about 101 updates whatever the file size.
                            if (percent != lastPercent)
                                if (percent >= 0) {
                                    emitter.onSuccess(percent)
                                    lastPercent = percent
                                }
                            len = inputStream.read(buffer)
                        }

                        destFile.flush()
                        destFile.close()
                        inputStream.close()
                    }

                    // Both streams are closed quietly, the partial file is removed, and then the
                    // original exception is emitted.
                    if (result.isFailure) {
                        kotlin.runCatching { destFile.close() }
                        kotlin.runCatching { connStream?.close() }
                        fileName.delete()
                        emitter.onError(result.exceptionOrNull()!!)
                    } else {
                        emitter.onComplete()
                    }


                }
            }
        .flowOn(Dispatchers.IO)
        .subscribe(lifecycle,{
         // Each emitted percentage goes straight to the bar, which is looked up through
         // requireView.
         value ->
            progressBar.progress=value
        },
            {
                // onError runs before dismiss, while the dialog is still attached.
                onError(it)
                dismiss()
            },{
                // This acts only while a context is present; without one, neither onFinish nor
                // dismiss runs.
                context?.let {
                    onFinish(fileName,it)
                    dismiss()
                }
            })
    }

    /**
     * The URI comes from getFileUri only when the context is that activity; otherwise the data is
     * null. The MIME type is taken from the file extension and is null for unknown ones. The read
     * grant lets the chosen app open the URI.
     */
    var onFinish:(File,Context)->Unit={file,context->
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val data: Uri? =
            (context as? FileUriActivity)?.getFileUri(file)
        //根据后缀判断文件类型
        val type = android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension)
        intent.setDataAndType(data, type)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        //给目标应用一个临时读取权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val createChooser = Intent.createChooser(intent, "请选择关联应用打开")
        createChooser?.let {
            context.startActivity(it)
         }

    }

    /**
     * The view is looked up on every access, and requireView throws if it is read before
     * onCreateView or after the view is destroyed.
     */
    private val progressBar:ProgressBar
        get()=requireView().findViewById<View>(R.id.process) as ProgressBar




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         // A missing "path" gives File(""). setStyle is called in onCreate so that it applies
         // before the dialog is built; style 0 is STYLE_NORMAL.
         fileName= File( requireArguments().getString("path","") )
        setStyle(0, R.style.NoTitleDialogTheme)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout to use as dialog or embedded fragment
        return       inflater.inflate(R.layout.dialog_processbar, container, false)
    }
    override fun onStart() {
        super.onStart()
        // The title is applied in onStart, and the window is widened to full width with height
        // wrapping the content.
        requireDialog().window?.setTitle(arguments?.getString("title",""))
        //自定义布局大小设置
        requireDialog().window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar.max=100
        // With no arguments the download never starts.
        val arguments = arguments ?: return
        val url = arguments.getString("url","")
        downloadFile(url)
    }

    /**
     * The title is set again each time the dialog is fetched, not just once.
     */
    override fun getDialog(): Dialog? {
        val dialog = super.getDialog()
        //设置Dialog标题
        dialog?.setTitle( arguments?.getString("title","")  )
        return dialog

    }
}
