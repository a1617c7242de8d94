/*
 * Shows the user's cloud printers in a list, adds new ones from an entered code, and deletes them
 * by swipe. On view creation it loads saved printer rows through dataCapture with mid 199 and
 * turns each row into a PrinterInfo. It then queries each printer's status and replaces the
 * adapter's items with the collected set. Adding starts at the floating button, passes through
 * PrinterInputDialog and then runs a chain: a cloud check, a bind, a duplicate test, a status
 * query and a mid 198 insert, ending in the adapter. selectedPrinter, seeded from the
 * "default_print" preference, is read by PrinterViewHolder to mark the default row.
 */
package app.report

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.fensatra.pro.R
import app.adapter.RecyclerListAdapter
import app.decor.SwipeAndDragCallback
import app.listener.OnItemListener
import app.ui.DisplayUtils.dpToPx
import app.util.DialogUtils.showConfirmDialog
import app.util.DialogUtils.showError
import app.util.DialogUtils.showMessage
import app.util.PrefsHelper
import app.util.StringUtils.nullToEmpty
import app.util.toInt
import datacapture.CloudApiClient
import app.api.FormRequestBody
import entry.CloudBaseResponse
import entry.PrinterInfo
import entry.PrinterStatus
import entry.SqlDataResponse
import flow.FlowWarp
import com.google.gson.Gson
import flow.FlowWarp as Observable

class PrinterListFragment : BaseListFragment<PrinterInfo>() {
    private val apiClient = CloudApiClient.create()
    /**
     * Read by PrinterViewHolder to tag the matching row as default; rows are matched by deviceId
     * only.
     */
    public var selectedPrinter: PrinterInfo? = null
    /**
     * Receives the clicked item serialized to JSON by gson.
     */
    public var listener: OnItemListener? = null
    private val gson = Gson()

    private val addClickListener = View.OnClickListener { onAddClick(it) }

    private fun addPrinterByCode(code: String) {
        addPrinter(code)
    }

    private fun onAddClick(view: View) {
        val dialog = PrinterInputDialog()
        // onSubmit is lateinit in the dialog, so it has to be assigned here before the dialog can
        // submit.
        dialog.onSubmit = this::addPrinterByCode
        ChildFragmentDialog(dialog).show(childFragmentManager, "CloudPrinter")
    }


    // code is either the printer number alone or "number#checksum"
    private fun addPrinter(code: String) {
        // A code with "#" starts with isPrinterBound, a bare number with unbindPrinter; the
        // response is then judged by verifyPrinterCode, whose returnCode check decides whether the
        // chain continues.
        val values = if (code.contains("#"))
            apiClient.isPrinterBound(deviceId = code)
        else
            apiClient.unbindPrinter(deviceId = code)
        // Each step starts only after the previous one emits, so the insert runs only after the
        // bind and status query succeed; the final response goes to onAddSuccess and failures to
        // onAddError.
        values.concatMap { verifyPrinterCode(code, it) }
            .concatMap { insertPrinter(code, it) }
            .subscribe(lifecycle, this::onAddSuccess, this::onAddError)
    }


    private fun verifyPrinterCode(
        code: String, response: CloudBaseResponse<*>
    ): Observable<CloudBaseResponse<*>> {
        // Only return codes 0 and 10205 let the add proceed; any other code throws with the
        // server's failure text.
        if (!intArrayOf(0, 10205).contains(response.returnCode))
            throw IllegalStateException(response.failedMsg())
        // Binds using only the part before "#", e.g. "12345" from "12345#ab".
        return apiClient.bindPrinter(deviceCodes = code.split("#")[0])
            .concatMap { checkDuplicateAndAdd(code, it) }
    }

    private fun checkDuplicateAndAdd(code: String, response: CloudBaseResponse<*>): Observable<CloudBaseResponse<*>> {
        // The duplicate test compares the bind response's returnData with the listed items by
        // equality, and throws a message before any status query is made.
        if (adapter.items.contains(response.returnData)) {
            throw IllegalStateException("相同编号打印机已存在，请检查后重输入")
        } else {
            return apiClient.queryPrinterStatus(deviceId = code.split("#")[0])
                .map { statusResponse -> mergeStatus(response, statusResponse) }
        }
    }

    private fun mergeStatus(response: CloudBaseResponse<*>, statusResponse: CloudBaseResponse<*>): CloudBaseResponse<*> {
        if (!response.isSuccess()) {
            throw IllegalStateException(response.failedMsg())
        }
        // The status code falls back to -1 when the status response carries no data.
        val printer = response.returnData as PrinterInfo?
        printer?.statusCode = ((statusResponse.returnData as PrinterStatus?)?.statusCode ?: -1)
        return response
    }

    private fun insertPrinter(
        code: String, response: CloudBaseResponse<*>
    ): Observable<CloudBaseResponse<*>> {
        val dataCapture = dataCapture
        // Unlike mergeStatus this cast is non-nullable, so a response without returnData throws
        // here.
        val printer = response.returnData as PrinterInfo
        val urls = code.split("#")
        // For "12345#ab", urls[0] is "12345" and url is "ab"; for "12345", url is empty.
        val url = if (urls.size > 1) urls[1] else ""
        val formRequestBody = FormRequestBody(
            0,
            printer.deviceTypeId,
            0,
            urls[0],
            printer.deviceTypeName,
            url
        )
        // Uses the same mid 198 as deletePrinter, with first argument 0 here and 2 there; the bind
        // response, not the insert result, is passed downstream.
        return dataCapture.postDataTo(mid = 198, body = formRequestBody).map { result ->
            checkInsertResult(response, result)
        }
    }

    private fun checkInsertResult(
        response: CloudBaseResponse<*>,
        result: SqlDataResponse
    ): CloudBaseResponse<*> {
        // The bind response is passed on only after the insert result has been checked.
        result.requireSuccess()
        return response
    }

    private fun onAddSuccess(it: CloudBaseResponse<*>) {
        if (it.isSuccess()) {
            // Appends only if the response is successful; otherwise its failure text is shown and
            // the list stays as it is.
            adapter.addItem(it.returnData as PrinterInfo)
        } else
            showMessage(context, it.failedMsg())
    }

    private fun onAddError(e: Throwable) {
        showError(context, e)
    }

    private fun onLoadError(e: Throwable) {
        showError(context, e)
    }

    private val itemClickListener =object :
        RecyclerListAdapter.OnItemClickListener {
        override fun onItemClick(view: View, index: Int) {
            val item = adapter.getItemAt(index)
            listener?.onItemSelected(gson.toJson(item))
            // previousIndex stays -1 when no row matches the previous selectedPrinter; then only the
            // clicked row is selected.
            var previousIndex = -1
            // Finds the row of the current selectedPrinter so that its default tag can be redrawn.
            val data = adapter.items
            for (i in data.indices) {
                val printer = data[i]
                if (printer.deviceId == selectedPrinter?.deviceId) {
                    previousIndex = i
                    break
                }
            }
            // selectedPrinter is reloaded from the stored "default_print" JSON before the rows are
            // redrawn.
            val defaultPrinter = PrefsHelper.getUserValue(requireContext(), "default_print", "")
            selectedPrinter = gson.fromJson(defaultPrinter, PrinterInfo::class.java)
            // Redrawing both the earlier and the clicked row lets PrinterViewHolder re-evaluate
            // the default tag for each.
            if (previousIndex >= 0) {
                adapter.notifyItemChanged(previousIndex)
            }
            adapter.notifyItemChanged(index)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val floatingActionButton = FloatingActionButton(view.context)
        floatingActionButton.setImageResource(R.drawable.ic_add_white_36dp)
        binding.containerLayout.addView(floatingActionButton,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                rightMargin = dpToPx(8f)
                bottomMargin = dpToPx(8f)
            }
        )
        floatingActionButton.setOnClickListener(this.addClickListener)
        val defaultPrinter = PrefsHelper.getUserValue(requireContext(), "default_print", "")
        // Only a value starting with "{" is parsed, so an empty or non-JSON preference leaves
        // selectedPrinter null.
        if (defaultPrinter.isNotEmpty() && defaultPrinter.startsWith("{")) {
             selectedPrinter = gson.fromJson(defaultPrinter, PrinterInfo::class.java)
        }
        adapter.setOnItemClickListener(itemClickListener)
        val callback = object : SwipeAndDragCallback
            (0, ItemTouchHelper.START) {
            override fun canMoveTo(from: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // The move is allowed only if the adapter accepts it.
                return adapter.moveItem(from.adapterPosition, target.adapterPosition)
            }

            override fun handleSwipe(viewHolder: RecyclerView.ViewHolder) {
                val index = viewHolder.adapterPosition
                // Nothing happens if the swiped position no longer maps to an item.
                val item = adapter.getItem(index) ?: return
                val okListener = DialogInterface.OnClickListener { _, _ ->
                    removePrinter(item)
                }
                val cancelListener = DialogInterface.OnClickListener { _, _ ->
                    adapter.notifyDataSetChanged()
                }
                showConfirmDialog(context, "是否确认删除该打印机?", okListener, cancelListener, false)
            }
        }
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        val dataCapture = dataCapture
        val formRequestBody = FormRequestBody(0, "", "")
        // Each mid 199 row becomes a PrinterInfo and gets its status; a LinkedHashSet then drops
        // equal duplicates while keeping arrival order before the list is replaced.
        dataCapture.postDataTo(mid = 199, body = formRequestBody)
            .concatMap(this::mapPrinters)
            .concatMap(this::fetchStatus).collectInto(LinkedHashSet())
            .subscribe(lifecycle, this::onPrintersLoaded, this::onLoadError)
    }


    private fun mapPrinters(response: SqlDataResponse): Observable<PrinterInfo> {
        response.requireSuccess()
        // Reads the u_Code, typeID, u_Name and s_ID columns; missing text columns become empty
        // strings through nullToEmpty.
        val printers = response.toMapList().map {
            PrinterInfo(
                nullToEmpty(it["u_Code"]), it["typeID"].toInt(), nullToEmpty(it["u_Name"]),
                sId = it["s_ID"].toInt()
            )
        }
        return FlowWarp.fromIterable(printers)
    }

    private fun fetchStatus(printer: PrinterInfo): Observable<PrinterInfo> {
        return apiClient.queryPrinterStatus(deviceId = printer.deviceId)
            .map { response -> applyStatus(printer, response) }
            .onErrorReturn { error -> keepInfoOnError(printer, error) }
    }

    private fun applyStatus(
        printer: PrinterInfo,
        response: CloudBaseResponse<*>
    ): PrinterInfo {
        printer.statusCode = ((response.returnData as PrinterStatus?)?.statusCode ?: -1)
        return printer
    }

    private fun keepInfoOnError(printer: PrinterInfo, error: Throwable): PrinterInfo {
        return printer
    }

    private fun onPrintersLoaded(it: Set<PrinterInfo>) {
        // Replaces the items rather than appending, so after a load the list holds exactly the
        // loaded set.
        adapter.replaceItems(it.toMutableList())
    }

    private fun removePrinter(item: PrinterInfo) {
        deletePrinter(item)
    }

    private fun deletePrinter(item: PrinterInfo) {
        // A failed query is turned into false, and the delete request is then sent whatever the
        // Boolean is.
        apiClient.queryPrinterInfo(deviceId = item.deviceId)
            .map({ isResponseSuccess(it) })
            .onErrorReturn(returnFalse())
            .concatMap { buildDeleteRequest(item, it) }
            .subscribe(lifecycle, onDeleteResult(item), onDeleteError())
    }

    private fun isResponseSuccess(it: CloudBaseResponse<*>): Boolean {
        return it.isSuccess()
    }

    private fun returnFalse(): (Throwable) -> Boolean {
        return { false }
    }

    private fun buildDeleteRequest(
        item: PrinterInfo,
        it: Boolean
    ): Observable<SqlDataResponse> {
        // Same mid 198 as the insert, but with first argument 2, the stored sId and an empty last
        // field.
        return dataCapture.postDataTo(
            mid = 198,
            body = FormRequestBody(
                2, item.deviceTypeId,
                item.sId, item.deviceId,
                item.deviceTypeName,
                ""
            )
        )
    }

    private fun onDeleteResult(item: PrinterInfo): (SqlDataResponse) -> Unit {
        return {
            // The server's "Mess" text from the first row, if any, is shown before success is
            // checked.
            showMessage(context, it.toMapList().getOrNull(0)?.get("Mess") as String?)
            // The row is removed only when requireSuccess returns true.
            if (it.requireSuccess()) {
                adapter.removeItem(item)
            }
        }
    }

    private fun onDeleteError(): (Throwable) -> Unit {
        return {
            // Redraws the rows so a swiped row reappears when deletion fails.
            adapter.notifyDataSetChanged()
            showError(context, it)
        }
    }

    override fun createAdapter(): RecyclerListAdapter<PrinterInfo> {
        return object : RecyclerListAdapter<PrinterInfo>() {
            override fun createItemHolder(
                parent: ViewGroup,
                viewType: Int
            ): ItemHolder<PrinterInfo> {
                val inflater = LayoutInflater.from(context)
                // Each holder gets the fragment so it can read selectedPrinter while binding.
                return PrinterViewHolder(
                    this@PrinterListFragment, inflater.inflate(
                        R.layout.bluetoothlistitem, parent, false
                    )
                )
            }
        }
    }

    override fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }


    class PrinterInputDialog : BaseFragment2() {
        /**
         * Must be assigned before the submit button is clicked; onAddClick does this.
         */
        lateinit var onSubmit: (code: String) -> Unit

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.cloud_printer_input, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val codeLayout = view.findViewById<TextInputLayout>(R.id.textInputLayout2)
            val checkLayout = view.findViewById<TextInputLayout>(R.id.checksums_layout)
            view.findViewById<Button>(R.id.submit).setOnClickListener {
                onSubmitClick(codeLayout, checkLayout, it)
            }
        }

        private fun onSubmitClick(
            codeLayout: TextInputLayout,
            checkLayout: TextInputLayout,
            view: View
        ) {
            // Both fields are required; the first empty one gets an error message and submission
            // stops.
            if (codeLayout.editText?.text.isNullOrEmpty()) {
                codeLayout.error = "请录入打印机编号"
                return
            }
            if (checkLayout.editText?.text.isNullOrEmpty()) {
                checkLayout.error = "请录入打印机校验码"
                return
            }
            codeLayout.error = ""
            checkLayout.error = ""
            // Since both checks above passed, the code here has the "number#checksum" form, e.g.
            // "12345#ab".
            val code = if (checkLayout.editText?.text.isNullOrEmpty())
                "${codeLayout.editText?.text}"
            else
                "${codeLayout.editText?.text}#${checkLayout.editText?.text}"
            onSubmit(code)
            // The dialog removes itself from its parent after passing the code on.
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
