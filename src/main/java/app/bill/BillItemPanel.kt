/*
 * Bill detail panel that decides per field whether the user may see or edit it, using the field's
 * authKey formula, and that hides the action view for direction 1.
 */
package app.bill

import android.view.View
import entry.BillShownItem

class BillItemPanel : BillDetailFragment3<BillRecord>(), BillDataSource {

    /**
     * An empty authKey always grants access. Otherwise the key is evaluated as a Boolean formula
     * whose variables are resolved by the lookup below.
     */
    override fun isAuthorized(showItem: BillShownItem,goodsItem: MapExprNode):Boolean{
        if (showItem.authKey.length>0){
            val valueLookup = object :BillValueLookup{
                    override fun <T> lookup(key: String, index: Int): T {
                        var queryKey=key
                        // permission keys are stored per direction ("in"/"out")
                        if (key.contains("允许")){
                            // For example, with direction 0 the key 允许修改单据日期 becomes 允许修改单据日期out;
                            // postFix is set only in onPresenterSet, so that must run first.
                            queryKey += postFix
                        }
                        // Lookup order is valueMap first, then the goods item, then valueBinder.
                        return if (this@BillItemPanel.valueMap.containsKey(queryKey)){
                            this@BillItemPanel.valueMap.get(queryKey) as T
                        }else if (goodsItem.containsKey(queryKey)){
                            goodsItem.readValue(Any::class.java, null, queryKey) as T
                        }else{
                            this@BillItemPanel.valueBinder.readValue(Any::class.java, null, queryKey) as T
                        }
                    }
                }
            return FormulaDelegate<Boolean>(showItem.authKey,"", goodsItem, valueLookup, false).calculate()
        }else{
            return true
        }
    }

    override fun onPresenterSet(p: BillRecord) {
        super.onPresenterSet(p)
        // Direction 0 maps to out and any other value to in.
        postFix = if (direction == 0) "out" else "in"
    }

    override fun isEditable(): Boolean {
        // Hides the action view as a side effect each time this runs; the returned value is always
        // the one super gives.
        if (direction == 1) {
            binding.actionView.visibility = View.GONE
        }
        return super.isEditable()
    }


}
