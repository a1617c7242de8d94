package app.bill

import android.content.DialogInterface
import android.os.Bundle
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import dialog.InputDialogFragment
import entry.BillAmounts
import entry.SqlDataResponse
import flow.FlowCallback
import flow.FlowEmitter
import flow.FlowWarp
import helper.createQueryCallback
import helper.toCashAmount
import java.math.BigDecimal
import unnamed.roundMoney
import util.CommonData
import util.Misc
import app.util.ParcelableList
import app.util.ParcelableMap
import util.SpUtils
import util.UiUtils

abstract class BillItemPresenter<P : BillView, MASTER : BaseContract<BillItem, in P>, DETAIL : BillController<in P>> : BaseListPresenter<BillItem, P, MASTER, DETAIL>(), BillView {

	private fun handleResult(requestCode: Int, presenter: BillItemPresenter<*, *, *>, position: Int, list: List<Triple<Int, BillItem, Boolean>>) {
		val arrayList: MutableList<BillItem>
		when (requestCode) {
			3 -> {
				presenter.view.setLoading(true)
				presenter.bindings[position].clearSelection()
				presenter.updateItem(null, position)
				presenter.submitBillSummary()
			}
			2 -> {
				arrayList = ArrayList(list.size)
				for (pair in list) {
					arrayList.add(pair.second)
				}
				presenter.openInputActivity(position, arrayList)
			}
			else -> {
				presenter.updateItem(null, position)
				presenter.view.setLoading(true)
				// A single triple selects its row when its flag is set and only refreshes it
				// otherwise; any other count clears the selection.
				if (list.size == 1) {
					val pair = list.single()
					if (pair.third) {
						presenter.bindings[position].selectRow(pair.first)
					} else {
						presenter.bindings[position].refreshRow(pair.first)
					}
				} else {
					presenter.bindings[position].clearSelection()
				}
			}
		}
		presenter.view.setLoading(true)
	}

	// Looks up the cost price only for items that have none yet
	private fun loadCostPriceIfMissing(presenter: BillItemPresenter<*, *, *>, position: Int, triple: Triple<Int, BillItem, Boolean>): FlowWarp<Triple<Int, BillItem, Boolean>> {
		// Both checks must hold; a positive price or a set cost-price flag skips the query and
		// passes the triple through.
		return if (triple.second.getCostPrice() <= 0.0 && !triple.second.hasCostPrice()) {
			presenter.queryCostPrice(triple.second, position).map { response -> applyResponse(triple, presenter, position, response) }
		} else {
			FlowWarp.just(triple)
		}
	}

	private fun applyResponse(triple: Triple<Int, BillItem, Boolean>, presenter: BillItemPresenter<*, *, *>, position: Int, response: SqlDataResponse): Triple<Int, BillItem, Boolean> {
		// Only the first row is used; an empty response leaves the item as it was.
		val list = response.toMapList()
		val map = list.firstOrNull()

		if (map == null) {
			return triple
		}
		presenter.fillCostPrice(triple.second, map, position)
		return triple
	}

	private fun handleSaveError(complete: FlowCallback<List<BillItem>>, presenter: BillItemPresenter<*, *, *>, e: Throwable?) {
		// Reports an empty result to the callback before the error is shown, so the caller still
		// gets an answer.
		complete.onResult(emptyList())
		presenter.view.setLoading(true)
		UiUtils.showError(presenter.activity, e)
	}

	private fun checkPermission(item: BillItem, presenter: BillItemPresenter<*, *, *>, list: List<Map<String, Any?>>): FlowWarp<List<BillItem>> {
		val obs: FlowWarp<List<BillItem>>
		// Works on a copy of the item's data, so the passed item keeps its own fields and indexID.
		if (list.isEmpty() && item.isBatchManaged()) {
			val newItem = BillItem(HashMap(item.getData()))
			newItem["批号"] = ""
			newItem.remove("indexID")
			obs = FlowWarp.just(listOf(newItem))
		} else if (list.size == 1) {
			val select = list.single()
			val newItem = BillItem(HashMap(item.getData()))
			newItem.remove("indexID")
			newItem.putAll(select)
			// 实际数量 is stored under 库存数量, and both quantities are formatted to
			// CommonData.NUMBERDECIMAL places.
			val stock = Misc.formatString(Misc.parse(select["可用数量"]), CommonData.NUMBERDECIMAL)
			newItem["可用数量"] = stock
			val stock2 = Misc.formatString(Misc.parse(select["实际数量"]), CommonData.NUMBERDECIMAL)
			newItem["库存数量"] = stock2
			obs = FlowWarp.just(listOf(newItem))
		} else {
			// Several batches: let the user pick them
			obs = FlowWarp.create { emitter: FlowEmitter<List<BillItem>> -> showGoodsSelect(item, list, presenter, emitter) }
		}
		return obs
	}

	private fun showGoodsSelect(item: BillItem, list: List<Map<String, Any?>>, presenter: BillItemPresenter<*, *, *>, emitter: FlowEmitter<List<BillItem>>) {
		val inputDialogFragment = InputDialogFragment()
		inputDialogFragment.setOnInputFinishListener(object : InputDialogFragment.OnInputFinishListener {
			override fun onFinish(selectList: List<Map<String, String>>) {
				val list = ArrayList<BillItem>(selectList.size)
				for (map in selectList) {
					list.add(BillItem(map as MutableMap<String, Any>))
				}
				emitter.onNext(list)
				emitter.onComplete()
			}
		})
		// The dialog cannot be dismissed, so this flow only emits and completes through onFinish.
		inputDialogFragment.setCancelable(false)
		val bundle = Bundle()
		bundle.putInt("goodsid", item.getGoodsId())
		bundle.putParcelable("item", ParcelableMap(item.getData()))
		bundle.putParcelable("select", ParcelableList(list))
		bundle.putBoolean("scanBaseUnit", SpUtils.getPersonalBillSpValue(presenter.activity, presenter.order.getOrderTypeId(), "scanBaseUnit", false) as Boolean)
		bundle.putInt("stockid", StockUtils.getStockId(item, presenter.order, 0))
		bundle.putInt("ordertypeid", presenter.order.getOrderTypeId())
		inputDialogFragment.setArguments(bundle)
		inputDialogFragment.show(presenter.activity.getSupportFragmentManager(), "input")
	}

	private fun loadOnError(presenter: BillItemPresenter<*, *, *>, e: Throwable?): List<BillItem> {
		UiUtils.showError(presenter.activity, e)
		return listOf<BillItem>()
	}

	private fun onDialogDismiss(presenter: BillItemPresenter<*, *, *>, di: DialogInterface?) {
		// Dismiss and cancel both disable confirm, so every way of closing the dialog resets it.
		presenter.confirmEnabled = (false)
	}

	private fun onDialogCancel(presenter: BillItemPresenter<*, *, *>, di: DialogInterface?) {
		presenter.confirmEnabled = (false)
	}

	private fun runOnConfirm(runnable: Runnable, di: DialogInterface?, i1: Int) {
		runnable.run()
	}

	private fun runThenRefresh(runnable: Runnable, i1: Int, presenter: BillItemPresenter<*, *, *>, di: DialogInterface?, i2: Int) {
		runnable.run()
		if (i1 < 0) {
			for (type in presenter.bindings.indices) {
				presenter.setMode(type)
			}
		} else {
			presenter.setMode(i1)
		}
	}

	private fun addFilteredItems(i1: Int, presenter: BillItemPresenter<*, *, *>, di: DialogInterface?, i2: Int) {
		// A negative index stands for every binding; the same rule holds in the other dialog
		// handlers.
		if (i1 < 0) {
			for (type in presenter.bindings.indices) {
				val filtered = ArrayList<BillItem>()
				for (item in presenter.getListByType(type)) {
					// permiss["销售立账方式"] must hold a Boolean, or this cast throws.
					if (!item.isExcluded(presenter.order.getOrderTypeId(), i1, presenter.permiss["销售立账方式"] as Boolean, presenter.order.getSettleMode())) {
						// Only items without a batch number are prepared here.
						if (item.getBatchNumber().isEmpty()) {
							filtered.add(item)
						}
					}
				}
				presenter.subscribeObs(presenter.prepareGoods(filtered, type), i1)
			}
		} else {
			val filtered = ArrayList<BillItem>()
			for (item in presenter.getListByType(i1)) {
				if (!item.isExcluded(
						presenter.order.getOrderTypeId(),
						i1,
						presenter.permiss["销售立账方式"] as Boolean,
						presenter.order.getSettleMode()
					)) {
					if (item.getBatchNumber().isEmpty()) {
						filtered.add(item)
					}
				}
			}
			presenter.subscribeObs(presenter.prepareGoods(filtered, i1), i1)
		}
	}

	private fun loadChooseList(i1: Int, presenter: BillItemPresenter<*, *, *>, di: DialogInterface?, i2: Int) {
		if (i1 < 0) {
			for (type in presenter.bindings.indices) {
				presenter.subscribeObs(
					presenter.queryItems(if (presenter.order.isReChoose(type)) {
						presenter.filterEditableItems()
					} else {
						emptyList<BillItem>()
					})
						.concatMap { items ->
							val filtered = ArrayList<BillItem>()
							for (item in presenter.getListByType(type)) {
								if (!item.isExcluded(
										presenter.order.getOrderTypeId(),
										i1,
										presenter.permiss["销售立账方式"] as Boolean,
										presenter.order.getSettleMode()
									)) {
									filtered.add(item)
								}
							}
							presenter.prepareGoods(filtered, type)
						}
						.filter { it }
						.concatMap { presenter.checkGoodsExists(type) }, i1)
			}
		} else {
			presenter.subscribeObs(
				presenter.queryItems(if (presenter.order.isReChoose(i1)) {
					presenter.filterEditableItems()
				} else {
					emptyList<BillItem>()
				})
					.concatMap { items ->
						val filtered = ArrayList<BillItem>()
						for (item in presenter.getListByType(i1)) {
							if (!item.isExcluded(
									presenter.order.getOrderTypeId(),
									i1,
									presenter.permiss["销售立账方式"] as Boolean,
									presenter.order.getSettleMode()
								)) {
								filtered.add(item)
							}
						}
						presenter.prepareGoods(filtered, i1)
					}
					.filter { it }
					.concatMap { presenter.checkGoodsExists(i1) }, i1)
		}
	}

	private fun loadAfterConfirm(presenter: BillItemPresenter<*, *, *>, i1: Int, di: DialogInterface?, i2: Int) {
		presenter.subscribeObs(
			presenter.queryItems(if (presenter.order.isReChoose(i1)) presenter.filterEditableItems() else emptyList<BillItem>())
				.concatMap { list ->
					val list2 = ArrayList<BillItem>()
					for (item in presenter.getListByType(i1)) {
						if (!item.isExcluded(
								presenter.order.getOrderTypeId(),
								i1,
								presenter.permiss["销售立账方式"] as Boolean,
								presenter.order.getSettleMode()
							)) {
							list2.add(item)
						}
					}
					presenter.prepareGoods(list2, i1)
				}, i1)
	}

	private fun loadItemsFromList(presenter: BillItemPresenter<*, *, *>, list: List<BillItem>): FlowWarp<BillItem> {
		return presenter.batchAddGoods(0, list).map { m -> extractItem(m) }
	}

	private fun extractItem(m: Triple<Int, BillItem, Boolean>): BillItem {
		return m.second
	}

	private fun openInputActivity(i1: Int, list: List<BillItem>) {
		view.dismissLoading()
		activity.launchStartup(BillActivity.Mode.ListMode(list, i1), 0)
	}

	private fun updateRowOrCell(i1: Int, i2: Int, presenter: BillItemPresenter<*, *, *>) {
		// With both indexes set, that row is selected and its item loaded; with only the type
		// index set, that binding is cleared if it is in range; otherwise all bindings are
		// cleared.
		if (i1 < 0 || i2 < 0) {
			if (i1 >= 0) {
				if (i1 < presenter.bindings.size) {
					presenter.bindings[i1].clearSelection()
					presenter.updateItem(null, i1)
				}
			} else {
				var i3 = 0
				for (billController in presenter.bindings) {
					billController.clearSelection()
					presenter.updateItem(null, i3)
					i3++
				}
			}
		} else {
			presenter.bindings[i1].selectRow(i2)
			presenter.updateItem(presenter.getListByType(i1)[i2], i1)
		}
	}

	private fun showAccountPicker() {
		val activity = this.activity
		val accountSelectCallback = { info: List<Map<String, String>>, _: Array<String> ->
			var slot: Map<String, String>? = null
			for (item in info) {
				val typeId = Misc.toInt(item["账户ID"])
				// Takes the first account whose ID is 56 or 57 with an amount above zero.
				if (typeId in 56..57 && Misc.parse(item["金额"]).toDouble() > 0.0) {
					slot = item
					break
				}
			}
			if (slot != null) {
				order.setAccount(slot["账户名称"] ?: "")
				order.setAccountid(Misc.toInt(slot["账户ID"]))
				// Any earlier 56 or 57 entry is removed first, so the order holds at most one such
				// entry after this.
				order.getListOfMaps().removeAll { Misc.toInt(it["账户ID"]) in 56..57 }
				order.getListOfMaps().add(slot)
			}
		}
		soundManager.query(activity.createQueryCallback(accountSelectCallback), 75, order.getOrderTypeId(), if (order.isReturn()) 1 else 0, order.getBillId(), BaseApplication.getUserID())
	}

	private fun clampTaxMoney(amounts: BillAmounts): BigDecimal {
		// A negative tax amount is reported as zero.
		return if (amounts.taxMoney.compareTo(BigDecimal.ZERO) < 0) BigDecimal.ZERO else amounts.taxMoney
	}

	private fun applyPaymentRemainder(presenter: BillItemPresenter<*, *, *>, costAccounts: List<MutableMap<String, Any>>, decimal: BigDecimal): BigDecimal {
		// Cash is what is left after discount, deposit and other money; for example 100 - 10 - 20
		// - 5 = 65, while 100 - 120 gives a negative result that becomes zero.
		var cash = decimal.subtract(presenter.order.getDiscountMoney())
		cash = cash.subtract(presenter.order.getDepositMoney())
		cash = cash.subtract(presenter.order.getOtherMoney())
		if (cash.compareTo(BigDecimal.ZERO) > 0) {
			cash = toCashAmount(cash.roundMoney())
		} else {
			cash = BigDecimal.ZERO
		}
		// Throws unless exactly one cost account is passed, so the whole remainder always lands on
		// that single account.
		val primaryCostAccount = costAccounts.single()
		primaryCostAccount["支付金额"] = cash.roundMoney()
		presenter.order.setPayMoney(cash)
		// The payment is written into the order and the cost account; the input total is returned
		// unchanged.
		return decimal
	}

	override fun queryItems(reChooseList: List<BillItem>): FlowWarp<List<BillItem>> {
		val item = reChooseList.firstOrNull()
		if (item == null) {
			return FlowWarp.just(emptyList<BillItem>())
		}
		// The stock ID is read from the first item only; if it is not positive, nothing is queried
		// and an empty list is returned.
		if (StockUtils.getStockId(item, order, 0) <= 0) {
			UiUtils.showToast(activity, "请先选择仓库")
			return FlowWarp.just(emptyList<BillItem>())
		} else {
			CommonData.reChooseCache = null
			val collection = ArrayList<FlowWarp<List<BillItem>>>(reChooseList.size)
			for (goods in reChooseList) {
				collection.add(queryGoodsStock(goods))
			}
			// concat keeps the order of reChooseList, and all results are gathered into one list.
			return FlowWarp.concat(collection)
				.concatMap { items -> loadItemsFromList(this, items) }
				.collectInto(ArrayList<BillItem>())
		}
	}

}
