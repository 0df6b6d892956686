/*
 * Edits settings held by AppData: an interval in seconds picked from a spinner, plus fourteen
 * alarm checkboxes. onCreate loads each stored value into its control. The save button writes
 * every control back to AppData and closes, and the back button closes without writing anything.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;

public class Setting extends Activity {

    /**
     * Positions 0 to 7 stand for 10, 20, 30, 40, 50, 60, 90 and 120 seconds. mItems and both
     * switch statements below must be kept in the same order.
     */
    Spinner spinner_interval;
    /**
     * The checkbox fields are assigned at the end of onCreate, after the save listener is
     * attached. The listener reads them only on click, and by then they are filled.
     */
    CheckBox checkBox_Emergency;
    CheckBox checkBox_LowPower;
    CheckBox checkBox_Power;
    CheckBox checkBox_Vibration;
    CheckBox checkBox_Speeding;
    CheckBox checkBox_LeaveProvince;
    CheckBox checkBox_ElectronicFence;
    CheckBox checkBox_Sound;
    CheckBox checkBox_Shake;
    CheckBox checkBox_OnLine;
    CheckBox checkBox_Drive;
    CheckBox checkBox_Park;
    CheckBox checkBox_Uncap;
    CheckBox checkBox_Dismantle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        spinner_interval = (Spinner)findViewById(R.id.spinner_interval);
        // The labels are for display only. AppData stores the plain number of seconds, and the
        // switches below convert between the two.
        String[] mItems = new String[]{"10秒", "20秒", "30秒", "40秒", "50秒", "60秒", "90秒", "120秒"};
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItems);
        spinner_interval.setAdapter(_Adapter);
        int Interval = AppData.GetInstance(Setting.this).getInterval();
        // Maps the stored seconds to a spinner position, for example 90 selects position 6. A
        // value not in this list leaves the spinner on its first item, so saving without touching
        // it stores 10.
        switch (Interval){
            case 10:
                spinner_interval.setSelection(0);
                break;
            case 20:
                spinner_interval.setSelection(1);
                break;
            case 30:
                spinner_interval.setSelection(2);
                break;
            case 40:
                spinner_interval.setSelection(3);
                break;
            case 50:
                spinner_interval.setSelection(4);
                break;
            case 60:
                spinner_interval.setSelection(5);
                break;
            case 90:
                spinner_interval.setSelection(6);
                break;
            case 120:
                spinner_interval.setSelection(7);
                break;
        }
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This is the reverse of the load mapping, for example position 6 stores 90.
                switch (spinner_interval.getSelectedItemPosition()){
                    case 0:
                        AppData.GetInstance(Setting.this).setInterval(10);
                        break;
                    case 1:
                        AppData.GetInstance(Setting.this).setInterval(20);
                        break;
                    case 2:
                        AppData.GetInstance(Setting.this).setInterval(30);
                        break;
                    case 3:
                        AppData.GetInstance(Setting.this).setInterval(40);
                        break;
                    case 4:
                        AppData.GetInstance(Setting.this).setInterval(50);
                        break;
                    case 5:
                        AppData.GetInstance(Setting.this).setInterval(60);
                        break;
                    case 6:
                        AppData.GetInstance(Setting.this).setInterval(90);
                        break;
                    case 7:
                        AppData.GetInstance(Setting.this).setInterval(120);
                        break;
                }

                // Every flag is written on save, whether it changed or not, so after this button
                // the stored flags match the screen exactly.
                AppData.GetInstance(Setting.this).setAlarmEmergency(checkBox_Emergency.isChecked());
                AppData.GetInstance(Setting.this).setAlarmLowPower(checkBox_LowPower.isChecked());
                AppData.GetInstance(Setting.this).setAlarmPower(checkBox_Power.isChecked());
                AppData.GetInstance(Setting.this).setAlarmVibration(checkBox_Vibration.isChecked());
                AppData.GetInstance(Setting.this).setAlarmSpeeding(checkBox_Speeding.isChecked());
                AppData.GetInstance(Setting.this).setAlarmLeaveProvince(checkBox_LeaveProvince.isChecked());
                AppData.GetInstance(Setting.this).setAlarmElectronicFence(checkBox_ElectronicFence.isChecked());
                AppData.GetInstance(Setting.this).setAlarmSound(checkBox_Sound.isChecked());
                AppData.GetInstance(Setting.this).setAlarmShake(checkBox_Shake.isChecked());
                AppData.GetInstance(Setting.this).setAlarmOnLine(checkBox_OnLine.isChecked());
                AppData.GetInstance(Setting.this).setAlarmDrive(checkBox_Drive.isChecked());
                AppData.GetInstance(Setting.this).setAlarmPark(checkBox_Park.isChecked());
                AppData.GetInstance(Setting.this).setAlarmUncap(checkBox_Uncap.isChecked());
                AppData.GetInstance(Setting.this).setAlarmDismantle(checkBox_Dismantle.isChecked());

                finish();
            }
        });

        // Each box is looked up and then set from its matching AppData getter, and the save
        // handler writes it back through the matching setter.
        checkBox_Emergency = (CheckBox) findViewById(R.id.checkBox_Emergency);
        checkBox_Emergency.setChecked(AppData.GetInstance(this).getAlarmEmergency());
        checkBox_LowPower = (CheckBox) findViewById(R.id.checkBox_LowPower);
        checkBox_LowPower.setChecked(AppData.GetInstance(this).getAlarmLowPower());
        checkBox_Power = (CheckBox) findViewById(R.id.checkBox_Power);
        checkBox_Power.setChecked(AppData.GetInstance(this).getAlarmPower());
        checkBox_Vibration = (CheckBox) findViewById(R.id.checkBox_Vibration);
        checkBox_Vibration.setChecked(AppData.GetInstance(this).getAlarmVibration());
        checkBox_Speeding = (CheckBox) findViewById(R.id.checkBox_Speeding);
        checkBox_Speeding.setChecked(AppData.GetInstance(this).getAlarmSpeeding());
        checkBox_LeaveProvince = (CheckBox) findViewById(R.id.checkBox_LeaveProvince);
        checkBox_LeaveProvince.setChecked(AppData.GetInstance(this).getAlarmLeaveProvince());
        checkBox_ElectronicFence = (CheckBox) findViewById(R.id.checkBox_ElectronicFence);
        checkBox_ElectronicFence.setChecked(AppData.GetInstance(this).getAlarmElectronicFence());
        checkBox_Sound = (CheckBox) findViewById(R.id.checkBox_Sound);
        checkBox_Sound.setChecked(AppData.GetInstance(this).getAlarmSound());
        checkBox_Shake = (CheckBox) findViewById(R.id.checkBox_Shake);
        checkBox_Shake.setChecked(AppData.GetInstance(this).getAlarmShake());
        checkBox_OnLine = (CheckBox) findViewById(R.id.checkBox_OnLine);
        checkBox_OnLine.setChecked(AppData.GetInstance(this).getAlarmOnLine());
        checkBox_Drive = (CheckBox) findViewById(R.id.checkBox_Drive);
        checkBox_Drive.setChecked(AppData.GetInstance(this).getAlarmDrive());
        checkBox_Park = (CheckBox) findViewById(R.id.checkBox_Park);
        checkBox_Park.setChecked(AppData.GetInstance(this).getAlarmPark());
        checkBox_Uncap = (CheckBox) findViewById(R.id.checkBox_Uncap);
        checkBox_Uncap.setChecked(AppData.GetInstance(this).getAlarmUncap());
        checkBox_Dismantle = (CheckBox) findViewById(R.id.checkBox_Dismantle);
        checkBox_Dismantle.setChecked(AppData.GetInstance(this).getAlarmDismantle());

    }
}
