package com.fensatra.t1fxzyb.activity

import android.text.Editable
import android.text.TextWatcher
import common.InputHelper

/**
 * Watches the goods name of GoodsAddActivity: each change writes the name's pinyin initials
 * (helper.abbreviation) into the mnemonic code (助记码) field.
 */
class TextWatcherImpl(private val helper: InputHelper, private val activity: GoodsAddActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        activity.binding.mnemonicCode.setText(helper.abbreviation(s?.toString()))
    }
}
