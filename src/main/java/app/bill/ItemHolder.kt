package app.bill

import app.adapter.RecyclerListAdapter

/** Row holder of a detail list, whatever its item type. */
typealias ItemHolder = RecyclerListAdapter.ItemHolder<*>
