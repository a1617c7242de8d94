/*
 * Shows a dialog-sized form for a unit record kept in a ParcelableBundle built from the fragment
 * arguments, and posts it to the server. onCreate must run before any lookup or submit, because it
 * sets the lateinit bundle and delegateItem and ties 速记码 to 名称. The custom row is a submit button
 * whose click calls submit. Submit checks name and code, posts the form, and on a success result
 * runs onDone and removes this fragment.
 */
package app.report

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.adapter.RecyclerListAdapter
import app.adapter.RecyclerListAdapter.ItemHolder
import app.api.FormRequestBody
import app.bill.BillValueLookup
import app.bill.ParcelableBundle
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PinyinUtil
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillShownItem
import entry.SqlDataResponse
import entry.ShowType
import entry.ViewType
import flow.Consumer

class UnitFormFragment : BillEditFragment<ParcelableBundle>() {
    /**
     * Set in onCreate; the evaluator's lookup and submit both read it, so neither may run earlier.
     */
    private lateinit var bundle: ParcelableBundle
    /**
     * Optional callback, run only after the server reports success and just before this fragment
     * is removed.
     */
    private var onDone: Runnable? = null

    /**
     * Five text inputs whose keys match the keys submit reads, followed by a custom row that
     * createCustomHolder renders as the submit button.
     */
    override fun getShowItems(): MutableList<BillShownItem> =
        mutableListOf(
            BillShownItem(
                "名称",
                "名称",
                "名称",
                ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "编码",
                "编码",
                "编码",
                ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "速记码",
                "速记码",
                "速记码",
                ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "别名",
                "别名",
                "别名",
                ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "备注",
                "备注",
                "备注",
                ViewType.InputText + ShowType.NORMAL_TEXT
            ),
            BillShownItem(
                "submit",
                "提交",
                "提交",
                ViewType.Custom.toFlag()
            )
        )

    override fun getEvaluator(): BillValueLookup =
        object : BillValueLookup {
            // Ignores index and reads key from bundle with an unchecked cast to T, so a wrong type
            // fails only where the caller uses the value.
            override fun <T> lookup(key: String, index: Int): T {
                return bundle.readValue(Any::class.java, null, key) as T
            }
        }

    override fun createCustomHolder(context: Context): ItemHolder<BillShownItem> {
        return SubmitButtonAdapter(context, this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val container = view.findViewById<View>(R.id.layoutContainer)
        val lp = container.layoutParams
        val width = container.resources.displayMetrics.widthPixels
        // Sets the container to 80% of screen width, for example 864 px on a 1080 px wide display.
        lp.width = (width * 0.8).toInt()
        container.layoutParams = lp
    }


    fun setOnDone(onDone: Runnable?) {
        this.onDone = onDone
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = ParcelableBundle(requireArguments())
        // delegateItem and bundle are the same object, so values edited through the form are the
        // ones submit later reads.
        delegateItem = bundle

        // Whenever 名称 changes, the listener below overwrites 速记码 with the abbreviation of the new
        // name, replacing anything typed there by hand.
        val pyUtil = PinyinUtil(requireContext())
        // Keep the shorthand code in sync with the entered name
        delegateItem.addAfter<String>("名称") { _, name ->
            delegateItem.writeValue<String>(null, "速记码", pyUtil.abbreviation(name))
        }
    }

    private fun submit() {
        clearErrors()
        // Name is checked before code, so only the first missing field is reported;
        // whitespace-only counts as empty, but the values sent are not trimmed.
        if (bundle.getString("名称", "").trim().toString().isEmpty()) {
            DialogUtils.showToast(context, "请输入单位名称")
            return
        } else if (bundle.getString("编码", "").trim().toString().isEmpty()) {
            DialogUtils.showToast(context, "请输入单位编码")
            return
        }
        // s_ID falls back to 0 when the arguments carry none; the request is subscribed with this
        // fragment's lifecycle, and its outcome goes to onSubmitResponse or onSubmitError.
        dataCapture.postForm(
            null,
            197,
            FormRequestBody(
                bundle.getInt("s_ID", 0),
                bundle.getString("编码", ""),
                bundle.getString("名称", ""),
                bundle.getString("别名", ""),
                bundle.getString("速记码", ""),
                bundle.getString("备注", ""),
                BaseApplication.userID
            )
        ).subscribe(lifecycle, Consumer { this.onSubmitResponse(it) }, Consumer { this.onSubmitError(it) })
    }

    private fun onSubmitResponse(response: SqlDataResponse) {
        // Only the first row of the response is read: Re equal to 1 means success, and any other
        // value shows that row's Mess text.
        if (AppUtils.toInt(response.toMapList()[0]["Re"]) == 1) {
            onDone?.run()
            // onDone runs first; the fragment then removes itself through its parent
            // FragmentManager.
            parentFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
        } else {
            DialogUtils.showToast(context, response.toMapList()[0]["Mess"] as String?)
        }
    }

    private fun onSubmitError(err: Throwable) {
        DialogUtils.showError(context, err)
    }

    /**
     * Row holder for the custom submit item; being nested, it can call the owning fragment's
     * private submit.
     */
    class SubmitButtonAdapter(
        context: Context,
        private val owner: UnitFormFragment
    ) : ItemHolder<BillShownItem>(context, R.layout.item_text) {

        override fun bind(adapter: RecyclerListAdapter<BillShownItem>, i: Int, item: BillShownItem) {
            val view = rootView as TextView
            view.text = "提交"
            view.setTextColor(Color.WHITE)
            view.gravity = Gravity.CENTER
            // Width is the full screen width, wider than the 80% container set in onViewCreated.
            view.width = owner.requireContext().resources.displayMetrics.widthPixels
            view.setBackgroundResource(R.drawable.loginbtn)
            // The listener is set again on every bind, so a recycled view always calls the current
            // owner's submit.
            view.setOnClickListener { this.onButtonClick(it) }
        }

        private fun onButtonClick(it: View) {
            owner.submit()
        }
    }
}
