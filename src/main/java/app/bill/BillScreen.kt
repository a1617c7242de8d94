/*
 * Fragment screen that zeroes spanCount and spacing right after the base onCreate.
 */
package app.bill

import android.os.Bundle

import unnamed.GoodsListView2

class BillScreen : BillDetailFragment3<ListPresenter<BillEntry>>(), GoodsListView2 {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spanCount = 0
        spacing = 0
    }

}
