/*
 * Scan settings dialog with two check boxes. Single scan is stored as a user-wide preference, and
 * serial scan is stored per book and source type. Both setters must be called before
 * onViewCreated, which reads sourceType and serialHidden once.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.pro.R;

import app.util.PrefsHelper;

public class ScanSettingsFragment extends ScanDialogFragment implements View.OnClickListener {
    private boolean singleScan=true;
    private CheckBox serialScanBox;
    private boolean serialHidden=true;
    private int sourceType=0;
    @Override
    public void onClick(View view) {
        int id=view.getId();
        if(id==R.id.single){
            // The field is flipped rather than read from the box. It starts from the same stored
            // value as the box, so the two stay in step.
            singleScan=!singleScan;
            PrefsHelper.putUserValue(getContext(),"single_scan",singleScan);
            // The serial box state is also saved on a single toggle when the box is shown.
            if(!serialHidden){
                PrefsHelper.putBookValue(this.requireContext(),sourceType,"preferences_serial",serialScanBox.isChecked());
            }
        }else if(id==R.id.serialScan){
            PrefsHelper.putBookValue(this.requireContext(),sourceType,"preferences_serial",serialScanBox.isChecked());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.scansetLyaout).setVisibility(View.VISIBLE);
        Context context=this.requireContext();
        Boolean defaultValue=Boolean.FALSE;
        // This overwrites the field's initial true, so single scan starts off when no value is
        // stored.
        singleScan=PrefsHelper.getUserValue(context,"single_scan",defaultValue).booleanValue();
        serialScanBox =view.findViewById(R.id.serialScan);
        CheckBox singleBox=view.findViewById(R.id.single);
        serialScanBox.setChecked(PrefsHelper.getBookValue(this.requireContext(),sourceType,"preferences_serial",defaultValue).booleanValue());
        serialScanBox.setOnClickListener(this);
        singleBox.setChecked(singleScan);
        singleBox.setOnClickListener(this);
        // A hidden serial box is unchecked without saving. The single box is then centred at its
        // natural width instead of taking its share of the row.
        if(serialHidden){
            serialScanBox.setChecked(false);
            serialScanBox.setVisibility(View.GONE);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)singleBox.getLayoutParams();
            params.gravity=Gravity.CENTER_HORIZONTAL;
            params.width= ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight=0;
            singleBox.setLayoutParams(params);
        }
    }

    public void setSerialHidden(boolean serialHidden) {
        this.serialHidden = serialHidden;
    }

    /**
     * Reflects the latest toggle, or the stored value once the view exists.
     */
    public boolean isSingleScan() {
        return singleScan;
    }
    public void setSourceType(int orderType){
        sourceType=orderType;
    }

}
