/*
 * Builds a scrolling column of buttons, each of which opens a money-list screen for one report
 * date. addButton makes each button and hands its title to a click lambda. open then starts the
 * screen with three extras: the Callno code, that title and the current date. The date starts as
 * the server date, and setDate can replace it at any time before a press, because open reads it
 * only when a button is clicked.
 */
package report

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.CashList
import com.fensatra.t1fxzyb.activity.TodayIncome
import com.fensatra.t1fxzyb.activity.TodaySalePur

/**
 * Funds tab of the daily report (DailyReport, code rbzj): the day's money lists, each opened for
 * the chosen [date] — receipts and payments (TodayIncome, Callno 19 / 20), sales and purchases
 * (TodaySalePur, 21 / 22) and the cash and bank records (CashList, 16).
 */
class SummaryFragment : Fragment() {
    /**
     * Set once when the fragment is created, formatted by StringUtils.DATE_FORMAT; only setDate
     * changes it afterwards.
     */
    private var date: String = StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate())

    fun getDate(): String = date

    /**
     * Nothing is redrawn here; the new value reaches only screens opened by later presses.
     */
    fun setDate(date: String) {
        this.date = date
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The buttons are stacked in one vertical column and wrapped in a ScrollView, so they can
        // still be reached on a short screen.
        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.VERTICAL
        // Each lambda gets the button's own title, so the opened screen shows the same text as the
        // button; the two TodayIncome buttons differ only in their Callno.
        addButton(buttons, R.id.today_in_btn, getString(R.string.today_incom)) { open(TodayIncome::class.java, 19, it) }
        addButton(buttons, R.id.today_pay_btn, getString(R.string.today_pay)) { open(TodayIncome::class.java, 20, it) }
        addButton(buttons, R.id.today_sale_btn, getString(R.string.today_sales)) { open(TodaySalePur::class.java, 21, it) }
        addButton(buttons, R.id.today_purchase_btn, "今日进货") { open(TodaySalePur::class.java, 22, it) }
        addButton(buttons, R.id.cash_btn, getString(R.string.cash_list_title)) { open(CashList::class.java, 16, it) }
        val scroll = ScrollView(context)
        scroll.addView(buttons)
        return scroll
    }

    private fun addButton(parent: LinearLayout, id: Int, title: String, onClick: (String) -> Unit) {
        val button = Button(parent.context)
        button.id = id
        button.text = title
        // The title passed on is the one captured when the button was made.
        button.setOnClickListener { onClick(title) }
        parent.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun open(screen: Class<*>, callNo: Int, title: String) {
        // requireContext throws if the fragment is no longer attached when the click arrives.
        val intent = Intent(requireContext(), screen)
        intent.putExtra("Callno", callNo)
        intent.putExtra("title", title)
        intent.putExtra("date", date)
        startActivity(intent)
    }
}
