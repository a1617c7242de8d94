/*
 * Shows a member card's details in a dialog, reading every value from the argument bundle given to
 * newInstance. Each field is rendered as a label, a colon and the value. The stored balance and
 * total spending are masked as *** unless the isShownPrice flag is true, and the confirm button
 * only dismisses the dialog.
 */
package app.report;

import app.util.AppUtils;
import app.util.StringUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fensatra.pro.R;

public class MemberCardDetailFragment extends DialogFragment {

    /**
     * 确定，关闭对话框
     * @param view 被点击的按钮
     */
    private void onConfirmClick(View view) {
        dismiss();
    }

    public static MemberCardDetailFragment newInstance(Bundle extras) {
        MemberCardDetailFragment memberDialogFragment = new MemberCardDetailFragment();
        // The bundle is kept as the fragment's arguments so onViewCreated can read it, also after
        // the fragment is recreated.
        memberDialogFragment.setArguments(extras);
        return memberDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireDialog throws if the fragment has no dialog, so this fragment must be shown as a
        // dialog, not embedded in a layout.
        requireDialog().setTitle("详情");
        return inflater.inflate(R.layout.membercarddetail, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        // Without arguments the layout stays as inflated, with no text filled in and no confirm
        // listener.
        if (extras == null) {
            return;
        }
        // A missing flag reads false, so money values are hidden by default.
        boolean isShownPrice = extras.getBoolean("isShownPrice", false);
        TextView cardNo = view.findViewById(R.id.cardno);
        TextView cardType = view.findViewById(R.id.cardtype);
        TextView sex = view.findViewById(R.id.sex);
        TextView cardhost = view.findViewById(R.id.cardhost);
        TextView telphone = view.findViewById(R.id.telphone);
        TextView birthday = view.findViewById(R.id.birthday);
        TextView issuingDate = view.findViewById(R.id.issuingdate);
        TextView validDate = view.findViewById(R.id.validdate);
        TextView balance = view.findViewById(R.id.balance);
        TextView points = view.findViewById(R.id.points);
        TextView spentMoney = view.findViewById(R.id.spentmoney);
        cardNo.setText(StringUtils.concat("卡号", ':', extras.getString("卡号")));
        cardType.setText(StringUtils.concat("卡类型", ':', extras.getString("卡类型")));
        sex.setText(StringUtils.concat("性别", ':', extras.getString("性别")));
        cardhost.setText(StringUtils.concat("持卡人", ':', extras.getString("持卡人")));
        telphone.setText(StringUtils.concat("持卡人手机", ':', extras.getString("持卡人手机")));
        birthday.setText(StringUtils.concat("生日", ':', extras.getString("生日")));
        issuingDate.setText(StringUtils.concat("发卡日期", ':', extras.getString("发卡日期")));
        validDate.setText(StringUtils.concat("有效日期", ':', extras.getString("有效日期")));
        // Money values are read with get rather than getString and passed to formatMoney; when
        // hidden they are not read at all, only *** is shown.
        balance.setText(StringUtils.concat("储值余额", ':', isShownPrice ? AppUtils.formatMoney(extras.get("储值余额")) : "***"));
        points.setText(StringUtils.concat("有效积分", ':', extras.getString("有效积分")));
        spentMoney.setText(StringUtils.concat("累计消费金额", ':', isShownPrice ? AppUtils.formatMoney(extras.get("累计消费金额")) : "***"));
        Button confirm = view.findViewById(R.id.confirm);
        // The button's only action is closing the dialog; nothing is sent back to the caller.
        confirm.setOnClickListener(this::onConfirmClick);
    }
}
