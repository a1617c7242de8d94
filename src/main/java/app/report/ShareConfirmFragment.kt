/*
 * Previews a bill inside a bottom sheet and shares it as an .html document or a .jpg image. The
 * preview can be the bill rendered in a WebView or a report image downloaded from the server.
 * handleShareType chooses the output file, builds the preview flow and attaches the resulting
 * view, and the share button stays disabled until loading finishes. prepareShare then turns that
 * view into a file, either by slicing the drawn WebView through ImageConvert or by re-rendering
 * the bill as HTML, and opens a share board. The arguments must hold a BundleBinder under "data",
 * and outFile is shared state that is reset on every type change and resume.
 */
package app.report

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream

import app.bill.Bill
import app.order.BundleBinder
import app.order.resolveDefaultColor
import util.BitmapWriter
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PrefsHelper

import datacapture.DataCaptureFactory
import app.api.FormRequestBody

import flow.ApiProvider
import flow.FlowWarp
import flow.SchedulerType
import print.BillPrinterBuilder
import views.NumberText

/**
 * Implements ApiProvider so that FlowWarp subscriptions and DataCaptureFactory queries can be tied
 * to this fragment's lifecycle and resources.
 */
class ShareConfirmFragment : BottomSheetDialogFragment(), ApiProvider {
    /**
     * Created in registerWeChat during onViewCreated and read in prepareShare to check whether the
     * app is installed and to send requests.
     */
    private lateinit var api: IWXAPI

    /**
     * Caps the width of the exported image in pixels. Wider views are scaled down proportionally,
     * both in prepareShare and in the label set by setImageLabel.
     */
    private val maxWidth = 720
    /**
     * Assigned in handleShareType before any preview loads, so prepareShare always writes to the
     * file that matches the selected type.
     */
    private lateinit var outFile: File
    private var wxReceiver: BroadcastReceiver? = null

    /**
     * Draws a laid-out view into a file in horizontal slices and emits that file exactly once to
     * whoever collects it. The view's width is clamped to size.x and its height is scaled by the
     * same factor. Each slice is at most size.y rows tall.
     */
    class ImageConvert(private val webView: View, private val file: File, size: Point) : Flow<File> {
        /**
         * from and to bound the current slice in scaled output rows. The slice is always [from,
         * to), and the loop stops once they meet.
         */
        private var from = 0
        /**
         * For example, a view 1080 wide with size.x 720 gives a scale of 0.667, so a view 3000
         * tall becomes an image of 720×2000.
         */
        private val scale = Math.min(webView.width, size.x).toFloat() / webView.width
        private val height = (webView.height * scale).toInt()
        private val width = Math.min(webView.width, size.x)
        private lateinit var observer: FlowCollector<File>

        private var max = size.y
        private var to = from + Math.min(height, max)

        /**
         * Must run on the main thread because it draws a view. It returns one slice and advances
         * the window.
         */
        private suspend fun pollBitmap(): Bitmap {
            return withContext(Dispatchers.Main) {
                val ret = Bitmap.createBitmap(width, to - from, Bitmap.Config.RGB_565)
                val canvas = Canvas(ret)
                // The translate comes before the scale, so from is measured in output pixels. Each
                // slice therefore shows the part of the scaled view starting at row from.
                canvas.translate(0f, -from * 1f)
                canvas.scale(scale, scale)
                webView.draw(canvas)

                // For a scaled height of 40000 with max 15000, the slices are 0–15000, 15000–30000
                // and 30000–40000. After the last slice from equals to, because the added amount
                // is min(15000, 0). A 2000-tall image produces a single slice.
                from = to
                to += Math.min(max, height - to)

                ret
            }
        }

        /**
         * Streams the slices to BitmapWriter in order between start and finish, so only one slice
         * bitmap is built per step. The finished file is then passed to the collector.
         */
        private suspend fun saveFile() {
            val savedFile = withContext(SchedulerType.IO) {
                val time = System.currentTimeMillis()
                val stream = FileOutputStream(file)
                val bitmapWriter = BitmapWriter(80, stream)

                bitmapWriter.start(width, height)
                while (from < to) {
                    val bitmap = pollBitmap()
                    bitmapWriter.append(bitmap)
                }
                bitmapWriter.finish()
                Log.e("share", "$width,$height time ${System.currentTimeMillis() - time}")
                return@withContext file
            }
            observer.emit(savedFile)
        }

        /**
         * The collector has to be stored before saveFile runs, because saveFile emits through it.
         */
        override suspend fun collect(collector: FlowCollector<File>) {
            observer = collector
            saveFile()
        }
    }

    /** Shows the sheet (OrdersDetail's name for DialogFragment.show). */
    fun showDialog(manager: androidx.fragment.app.FragmentManager, tag: String) = show(manager, tag)

    override fun lifecycle(): Lifecycle {
        return lifecycle
    }

    override fun resources(): Resources {
        return resources
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    /**
     * enableSlowWholeDocumentDraw must be called before any WebView is created. Otherwise draw()
     * in ImageConvert only renders the part of the page that is visible on screen.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        WebView.enableSlowWholeDocumentDraw()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share_confirm, container, false)
    }

    /**
     * Undoes the registration made in onViewCreated through registerWeChat, so each created view
     * registers exactly one receiver.
     */
    override fun onDestroyView() {
        wxReceiver?.let { requireActivity().unregisterReceiver(it) }
        wxReceiver = null
        super.onDestroyView()
    }

    /**
     * Rebuilds the preview every time the sheet resumes, using whichever share type radio button
     * is checked at that moment.
     */
    override fun onResume() {
        super.onResume()
        val param = requireArguments().getBinder("data") as? BundleBinder ?: return

        handleShareType(requireView().findViewById<RadioGroup>(R.id.shareType).checkedRadioButtonId, param.bundle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val param = requireArguments().getBinder("data") as? BundleBinder ?: return

        view.findViewById<RadioGroup>(R.id.shareType).setOnCheckedChangeListener { group, id -> onShareTypeChanged(param, group, id) }
        // Bills with ordertypeid 1002 hide the remote image option, so only HTML-based sharing is
        // offered for them.
        if (param.bundle.getInt("ordertypeid", -1) == 1002) {
            view.findViewById<View>(R.id.remote_image).visibility = View.GONE
        }
        registerWeChat()
    }


    /**
     * Renders the bill to HTML off the main thread, with an extra style that gives table cells a
     * 2px border and larger text, and then loads it into a new WebView. The returned view is
     * emitted right away. onLoadFinished runs later, once the page has finished loading.
     */
    private fun loadHtmlView(param: Bundle, onLoadFinished: (View) -> Unit): FlowWarp<View> {
        val activity = requireActivity() as BaseActivity

        return FlowWarp.just(BillPrinterBuilder(activity, ""))
                .concatMap {
                    it.setPreview(true)
                    renderWithData(param, it)
                }
                .map {
                    it.renderer.render(listOf("""td,th {
border: 2px solid black;
font-size: 150%;
 }""".trimIndent()))
                }.flowOn(Dispatchers.Default)
                .map {
                    val webView = WebView(requireContext())
                    val setting = webView.settings
                    setting.javaScriptCanOpenWindowsAutomatically = true
                    setting.allowContentAccess = true
                    setting.useWideViewPort = true
                    setting.loadWithOverviewMode = true
                    setting.builtInZoomControls = false
                    setting.javaScriptEnabled = false
                    setting.setSupportZoom(false)
                    webView.loadDataWithBaseURL(null, it.toString(), "text/HTML", "UTF-8", null)
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String?) {
                            super.onPageFinished(view, url)
                            onLoadFinished(view)

                            // The label is only updated while the fragment is resumed, because
                            // setImageLabel calls requireView.
                            if (isResumed) {
                                setImageLabel(Point(view.width, view.height))
                            }
                        }
                    }
                    webView
                }
    }

    /**
     * Returns a placeholder view straight away and fills it in asynchronously. onLoadFinished only
     * fires once a report image has actually loaded.
     */
    private fun loadRemoteImageView(param: Bundle, onLoadFinished: (View) -> Unit): FlowWarp<View> {
        val data = Bill(param)
        val styleId = PrefsHelper.getUserValue(requireContext(), "remotePrint${data.ordertypeid}", 0)

        val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_recyclerview, null)
        view.setBackgroundColor(Color.LTGRAY)
        val title = view.findViewById<TextView>(R.id.item_title)
        val imageView = view.findViewById<ImageView>(R.id.item_image)
        val favor = view.findViewById<NumberText>(R.id.number)
        favor.text = ""
        favor.setColor(requireContext().resolveDefaultColor(R.color.colorPrimary))
        favor.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_settings_24, 0)
        favor.visibility = View.GONE
        title.setTextColor(Color.RED)

        // If both the saved style and orderid are positive, the image loads directly. With no
        // saved style, a default style is queried first. A saved style with no orderid means the
        // bill has not been submitted yet.
        if (Math.min(styleId, data.orderid) > 0) {
            loadReportImage(styleId, data, title, imageView, onLoadFinished)
        } else if (styleId <= 0) {
            val formData = FormRequestBody(data.ordertypeid, BaseApplication.getUserID())
            DataCaptureFactory.getInstance(this, DataCaptureFactory.FORCE_NET).querySql(procId = 127, body = formData)
                    .map {
                        // If the query returns no rows there is no print style, so the image is
                        // hidden and the share button stays disabled.
                        if (it.isEmpty()) {
                            imageView.visibility = View.GONE
                            title.text = "打印样式为空"
                        } else {
                            // Takes the List_ID from the first returned row as the style to use.
                            val hash = it.toMapList()[0] as Map<*, *>
                            val id = AppUtils.toInt(hash["List_ID"])
                            loadReportImage(id, data, title, imageView, onLoadFinished)
                        }
                    }.subscribe(lifecycle)
        } else {
            imageView.visibility = View.GONE
            title.text = "单据尚未提交,请先提交单据后分享!"
        }

        return FlowWarp.just(view)
    }

    /**
     * Builds the report image URL from the bill, the chosen style and the session values. Glide
     * fetches it with memory and disk caching turned off and a 60-second timeout. The image view,
     * outFile and the listeners are passed to BaseDelegate.
     */
    private fun loadReportImage(styleId: Int, data: Bill, title: TextView, imageView: ImageView, onLoadFinished: (View) -> Unit) {
        val url = String.format("%s/GetReportImageBS.api?BillType=%s&Bill_ID=%s&StyleID=%s&UserID=%s&db_name=%s&u_Code=%s&zt_name=%s",
                BaseApplication.getBaseHttp(),
                data.ordertypeid,
                data.orderid,
                styleId,
                BaseApplication.getUserID(),
                BaseApplication.getBookName(),
                BaseApplication.getEmpName(),
                PrefsHelper.getDefaultValue(requireContext(), "Ztcode", ""))
        Log.d("printer", url)

        val error = Runnable {
            showNetworkError(title)
        }
        // On success the bitmap is shown, the error title is hidden, the share button is enabled
        // through onLoadFinished, and the size label is updated.
        val onLoadListener = { bitmap: Bitmap ->
            imageView.setImageBitmap(bitmap)
            title.visibility = View.GONE
            onLoadFinished(imageView)
            setImageLabel(Point(bitmap.width, bitmap.height))
        }
        Glide.with(this).asBitmap()
                .apply(RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE).timeout(60000).skipMemoryCache(true))
                .load(url)
                .error(R.drawable.noimg).into(BaseDelegate(imageView, outFile, Point(1080, 65535), onLoadListener, error))
    }

    private fun showNetworkError(title: TextView) {
        title.text = "网络请求失败,请重试!"
    }

    /**
     * Disables sharing until the new preview reports that it has loaded. This keeps prepareShare
     * from seeing a view that is only half ready.
     */
    private fun handleShareType(id: Int, param: Bundle) {
        val share = requireView().findViewById<Button>(R.id.share)
        share.isEnabled = false

        // The order number with '/' replaced by '_' becomes the file name in the external cache.
        // For example, "A/12" gives "A_12.jpg", so the slash is not read as a subdirectory.
        outFile = if (id == R.id.type_html) {
            File(requireContext().externalCacheDir,
                    "${param.getString("orderno", "").replace('/', '_')}.html")
        } else {
            File(requireContext().externalCacheDir,
                    "${param.getString("orderno", "").replace('/', '_')}.jpg")
        }

        // Any file left over from an earlier run is deleted, so prepareShare's outFile.exists()
        // check only reuses output produced after this point.
        if (outFile.exists()) {
            outFile.delete()
        }

        // The click handler captures the loaded view, and prepareShare later exports that view.
        val onSuccess = { v: View ->
            share.isEnabled = true
            share.setOnClickListener { prepareShare(id == R.id.type_html, v) }
        }

        val view = if (id == R.id.remote_image) {
            loadRemoteImageView(param, onSuccess)
        } else {
            loadHtmlView(param, onSuccess)
        }

        // Emitted views are attached on the main thread. Any failure anywhere in the chain is
        // shown in an error dialog.
        view.flowOn(Dispatchers.Main)
                .subscribe(lifecycle, onNext = { attachWebView(it) }, onError = { showError(it) })
    }

    private fun attachWebView(it: View) {
        val group = requireView().findViewById<FrameLayout>(R.id.webView)
        group.removeAllViews()
        group.addView(it)
    }

    private fun showError(it: Throwable) {
        DialogUtils.showError(context, it)
    }

    /**
     * Fallback share through the system chooser. It grants the receiving app read access to the
     * file URI and sets a MIME type that matches the file kind.
     */
    private fun launchShareIntent(isImage: Boolean, uri: Uri, activity: BaseActivity) {
        // 系统通用
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        shareIntent.type = if (isImage) "image/*" else "text/html" // 此处可发送多种文件

        val chooserIntent = Intent.createChooser(shareIntent, "请选择")
        activity.startActivity(chooserIntent)
    }

    /**
     * @param isHtml 是否html格式的文档,否则就是图片
     * @param webView 载体
     */
    private fun prepareShare(isHtml: Boolean, webView: View) {
        // Returns silently if the arguments or the hosting activity have an unexpected type, and
        // nothing is shown.
        val param = requireArguments().getBinder("data") as? BundleBinder ?: return

        val data = Bill(param.bundle)
        val activity = requireActivity() as? BaseActivity ?: return

        activity.showLoading()

        val task = FlowWarp.just(webView).concatMap {
            if (!isHtml) {
                // An image already written to outFile since the last handleShareType is reused
                // instead of being drawn again.
                if (outFile.exists()) {
                    return@concatMap FlowWarp.just(outFile)
                }

                // For example, a view 1080×120000 scales to 720×80000, which is over 65535. The
                // exception reaches onError and is shown as a dialog suggesting the document
                // option instead.
                val scale = Math.min(it.width, maxWidth).toFloat() / it.width
                if ((it.height * scale).toInt() > 65535) {
                    throw IllegalArgumentException("图片高度超过最大允许高度65535，请使用文档进行分享")
                } else {
                    DialogUtils.showMessage(requireContext(), "正在生成图片，如条目数或者明细列太多导致速度过慢,不全等，可尝试使用文档分享")
                }

                return@concatMap ImageConvert(it, outFile, Point(maxWidth, 15000))
            }
            // HTML is rendered again from the bill without the preview style and written as text
            // to outFile, replacing any earlier content.
            return@concatMap FlowWarp.just(BillPrinterBuilder(activity, ""))
                    .concatMap { renderWithData(data.toBundle(), it) }
                    .map {
                        val f = outFile
                        val text = it.renderer.render().toString()
                        f.writeText(text)
                        outFile
                    }
        }.flowOn(if (isHtml) SchedulerType.IO else Dispatchers.Main)


        // The share board offers WeChat and "more". The sheet is dismissed as soon as the board is
        // opened, before any target has been chosen.
        task.subscribe(lifecycle, onNext = {
            ShareAction(activity).withText(data.orderno)
                    .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.MORE)
                    .setShareboardclickCallback { _, media ->
                        val uri = activity.getFileUri(it)

                        // The WeChat path is used only when WeChat is chosen and installed. Every
                        // other case falls through to the system chooser.
                        val check = if (media == SHARE_MEDIA.WEIXIN) {
                            api.isWXAppInstalled
                        } else {
                            false
                        }

                        if (check) {
                            val msg = WXMediaMessage()
                            // The WeChat package gets read access to the content URI so it can
                            // open the file path placed in the message.
                            activity.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                            msg.mediaObject = if (!isHtml) {
                                // The image object is created with empty data and given the URI as
                                // its image path.
                                val obj = WXImageObject(ByteArray(0))
                                obj.setImagePath(uri.toString())
                                obj
                            } else {
                                WXFileObject(uri.toString())
                            }

                            msg.setThumbImage(BitmapFactory.decodeResource(activity.resources, if (!isHtml) R.drawable.image else R.drawable.html))
                            msg.mediaTagName = "demoapp"
                            msg.title = it.name
                            msg.description = "示例应用"

                            var req = SendMessageToWX.Req()
                            req.transaction = data.orderno
                            req.message = msg
                            // WXSceneSession sends the message to a chat. The order number is used
                            // as the transaction id.
                            req.scene = SendMessageToWX.Req.WXSceneSession

                            api.sendReq(req)
                        } else {
                            launchShareIntent(!isHtml, uri, activity)
                        }
                    }.open()
            dismiss()

            activity.hideLoading()
        }, onError = {
            DialogUtils.showError(activity, it)
            activity.hideLoading()
        })
    }

    private fun renderWithData(param: Bundle, it: BillPrinterBuilder) = it.buildPrinterWriter(param)

    private fun onShareTypeChanged(param: BundleBinder, group: RadioGroup, id: Int) {
        handleShareType(id, param.bundle)
    }

    private fun registerWeChat() {
        // Registers the app id now and registers it again whenever the refresh broadcast arrives.
        // The receiver is kept so onDestroyView can unregister it.
        api = WXAPIFactory.createWXAPI(requireContext(), "YOUR_WECHAT_APP_ID", true)
        //将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {  // 将该app注册到微信

                api.registerApp("YOUR_WECHAT_APP_ID")
            }
        }
        wxReceiver = receiver
        requireActivity().registerReceiver(receiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    /**
     * Shows the size the exported image will have. For example, a view of (1080, 3000) gives a
     * scale of 0.667 and the label "图片(720,2000)". A view 500 wide is not scaled.
     */
    private fun setImageLabel(size: Point) {
        val image = requireView().findViewById<RadioButton>(R.id.type_image)
        Log.e("layout", "(${size.x},${size.y})")

        val maxWidth = Math.min(size.x, maxWidth)
        val scale = maxWidth.toFloat() / size.x
        val h = (size.y * scale).toInt()
        image.text = "图片(" + maxWidth + "," + h + ")"
    }
}
