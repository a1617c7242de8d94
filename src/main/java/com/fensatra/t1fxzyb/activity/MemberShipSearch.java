/*
 * Collects unit, card number, holder and phone search values and opens MemberShipResult with them
 * in search (non-choose) mode. Tapping the contact row opens CustomerManage in choice mode, and
 * the unit name it returns fills the unit field. Reset clears all four fields.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.pro.R;

public class MemberShipSearch extends BaseActivity implements View.OnClickListener {
	private EditText businessEdit;
	private EditText cardNoEdit;
	private EditText cardHostEdit;
	private EditText telphoneEdit;

	private void initViews() {
		businessEdit = (EditText) findViewById(R.id.business);
		telphoneEdit = (EditText) findViewById(R.id.telphone);
		cardNoEdit = (EditText) findViewById(R.id.cardno);
		cardHostEdit = (EditText) findViewById(R.id.cardhost);
		Button searchBtn = (Button) findViewById(R.id.search);
		Button btnReset = (Button) findViewById(R.id.reset);

		searchBtn.setOnClickListener(this);
		btnReset.setOnClickListener(this);
		findViewById(R.id.contactlayout).setOnClickListener(this);
		((View) findViewById(R.id.textView51).getParent()).setVisibility(View.GONE);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search) {
			Intent intent = new Intent(MemberShipSearch.this, MemberShipResult.class);
			// No "ischoose" extra is set, so MemberShipResult runs in paged search mode.
			intent.putExtra("unit", businessEdit.getText().toString());
			intent.putExtra("cardno", cardNoEdit.getText().toString());
			intent.putExtra("cardhost", cardHostEdit.getText().toString());
			intent.putExtra("telphone", telphoneEdit.getText().toString());
			startActivity(intent);
		} else if (v.getId() == R.id.contactlayout) {
			Intent intent = new Intent(this, CustomerManage.class);
			intent.putExtra("choice", true);
			intent.putExtra("title", "往来单位列表");
			intent.putExtra("custtype", 3);
			launchForResult(intent, 0);
		} else if (v.getId() == R.id.reset){
			businessEdit.setText("");
			cardNoEdit.setText("");
			cardHostEdit.setText("");
			telphoneEdit.setText("");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFilterButton = false;
		showMoreButton = false;
		titleClickable = false;
		titleText = "会员卡查询";
		initViews();
	}

	@Override
	protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
		super.onActivityResultReceived(requestCode, resultCode, data);
		// The customer picker reports a pick with result code 1, not RESULT_OK; its 名称 extra
		// becomes the unit filter.
		if (resultCode == 1) {
			Bundle bf = data.getExtras();
			if (bf == null) {
				return;
			}
			businessEdit.setText(bf.getString("名称"));
		}
	}

	@Override
	protected void setupLayout() {
		setContentView(R.layout.activity_membershi_search);
	}

	@Override
	protected void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
