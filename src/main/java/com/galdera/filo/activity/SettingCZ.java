/*
 * Lets the user turn a tracker's comfort zone on or off and silence it for a preset or custom
 * period. The Filo passed in the launching intent is shared by the activity and its time-picker
 * fragment. Each change sets the comfort status, saves it through Repository, schedules or cancels
 * an alarm through ComfortUtility, and records the choice in SettingPreference. On launch, a saved
 * silent period is read back from those preferences to restore the selected option. Metric events
 * are logged for each change, and the back press hands the Filo and two navigation flags to
 * NavigationUtility.
 */
package com.galdera.filo.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.adapter.CustomSwitchInterface;
import com.galdera.filo.activity.utility.adapter.SwitchAdapter;
import com.galdera.filo.activity.utility.utils.ComfortUtility;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.ComfortStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SettingCZ extends AppCompatActivity {
    /**
     * Dialog for the custom silent period: it opens on the current time, turns the picked time
     * into the minutes until that moment, and then updates both the stored state and the host
     * activity's option row. It casts getActivity() to SettingCZ, so it only works when shown from
     * that activity.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        /**
         * The same Filo object the activity holds, because getFilo returns the field itself, so
         * status changes made here are seen by the activity.
         */
        Filo f ;
        /**
         * Hour and minute at the moment the dialog was built; onTimeSet measures the delay from
         * these, not from the moment the user confirms.
         */
        int hour_now;
        int minute_now;
        Date now;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The Filo is read when the dialog is created, so the activity must already have set
            // it in onCreate.
            f = ((SettingCZ) getActivity()).getFilo();

            // android.icu.util.Calendar needs API 24, so older devices read the current time
            // another way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                Calendar cal = Calendar.getInstance();
                hour_now = cal.get(Calendar.HOUR_OF_DAY);
                minute_now = cal.get(Calendar.MINUTE);
                now = cal.getTime();


            } else {
                long date = System.currentTimeMillis();
                Date d2 = new Date(date);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The formatted string is discarded; the call leaves the formatter's calendar set
                // to d2, which is then read for the hour and minute in the default time zone.
                sdf.format(d2);
                java.util.Calendar calendar = sdf.getCalendar();
                hour_now = calendar.get(java.util.Calendar.HOUR_OF_DAY);
                minute_now = calendar.get(java.util.Calendar.MINUTE);
                now = d2;

            }

            // Opens on the current time, using a 12- or 24-hour clock to match the device setting.
            TimePickerDialog tp = new TimePickerDialog(getActivity(), this, hour_now, minute_now, DateFormat.is24HourFormat(getActivity()));

            // Replaces the negative button with a cz_close label; pressing it only tells the
            // activity through pressCancel and changes no state.
            tp.setButton(TimePickerDialog.BUTTON_NEGATIVE,getString(R.string.cz_close),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == TimePickerDialog.BUTTON_NEGATIVE ){
                        Log.i("CZ", "CANCEL");
                        ((SettingCZ) getActivity()).pressCancel();
                    }
                }
            });
            return tp;
        }

        /**
         * Works out the delay to the picked time on a 24-hour clock, where a time earlier than now
         * means tomorrow. It then sets DISABLEFOR, saves the Filo, schedules the alarm, stores the
         * time as preference index "3" and marks the custom option in the activity.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // Picking exactly the current time does nothing: no alarm is set and the UI is left as
            // it is.
            if (!(hourOfDay == hour_now && minute == minute_now)) {
                String sb = "";

                long total_minutes_scheduler = 0 ;
                if(hourOfDay > hour_now){
                    if(minute > minute_now){

                        // Example: now 10:30, picked 12:45 gives 2*60 + 15 = 135 minutes.
                        total_minutes_scheduler += (hourOfDay -hour_now)*60L + (minute - minute_now);
                        sb = "" + " sto settando PRIMA di mezzanotte e i minuti sono maggiori";

                    }
                    else{

                        sb = "" + " sto settando PRIMA di mezzanotte e i minuti sono minori";
                        // Borrows an hour when the picked minute is not greater than the current
                        // one. Example: now 10:30, picked 12:15 gives (2-1)*60 + (15-30+60) = 105.
                        total_minutes_scheduler += ((hourOfDay-hour_now) - 1)*60L + (minute - minute_now + 60l);

                    }
                }
                else if(hourOfDay < hour_now){

                    if(minute>minute_now){
                        sb = "" + " sto settando DOPO la mezzanotte e i minuti sono maggiori";
                        // A picked hour earlier than now means tomorrow. Example: now 10:30,
                        // picked 8:45 gives (8+24-10)*60 + 15 = 1335.
                        total_minutes_scheduler += (hourOfDay+24l-hour_now)*60L + (minute - minute_now);
                    }
                    else{
                        sb = "" + " sto settando DOPO la mezzanotte e i minuti sono minori";
                        // Example: now 10:30, picked 8:15 gives (22-1)*60 + 45 = 1305.
                        total_minutes_scheduler += (((hourOfDay + 24L) -hour_now)-1)*60L + (minute - minute_now + 60l);
                    }

                }
                if(hourOfDay == hour_now){
                    if(minute > minute_now){
                        sb = "" + " sto settando STESSA ORA i minuti sono maggiori";
                        // Same hour, later minute: only the minute difference counts, so now 10:30
                        // and picked 10:45 gives 15.
                        total_minutes_scheduler += (hourOfDay -hour_now) * 60L + (minute - minute_now);
                    }
                    else{
                        sb = "" + " sto settando  STESSA ORA e i minuti sono minori";
                        // Same hour, earlier minute wraps to tomorrow. Example: now 10:30, picked
                        // 10:15 gives 23*60 + 45 = 1425, almost a full day.
                        total_minutes_scheduler += (((hourOfDay + 24L) -hour_now)-1)*60L + (minute - minute_now + 60l);
                    }
                }

                Log.i("setAlarm", "" + total_minutes_scheduler +" "+ sb );


                // With no Filo nothing is saved or scheduled, so a null tracker leaves the delay
                // only logged.
                if(f != null) {
                    f.setComfortActivated(ComfortStatus.DISABLEFOR);
                    Repository.getInstance(getActivity()).updateComfortValue(f);
                    // Minutes are turned into milliseconds. Example: 135 minutes becomes
                    // 60*135*1000 = 8,100,000.
                    ComfortUtility.getInstance().setAlarm(getActivity(), 60 * total_minutes_scheduler * 1000, f, "",true); // Impostata su millisecondi
                    Log.i("setAlarm", "" + total_minutes_scheduler);

                    // Hour and minute are padded to two digits, so 7:05 is stored and shown as
                    // "07" and "05".
                    String saveValue_hour = "" , saveValue_minute = "";
                    if(hourOfDay<=9){
                        saveValue_hour += "0" +hourOfDay;
                    }
                    else
                        saveValue_hour += ""+ hourOfDay;
                    if(minute<=9){
                        saveValue_minute += "0"+minute;
                    }
                    else
                        saveValue_minute += ""+minute;

                    // Index "3" is the custom slot; onCreate reads it back and restores the last
                    // option with the hour and minute text.
                    SettingPreference.getInstance().saveCZPreferenceNotDisturb(getActivity(), f, "3" , saveValue_hour , saveValue_minute);

                    SettingCZ mCActivity = (SettingCZ) getActivity();

                    int index_choosed = mCActivity.index_choosed;

                    // Clears every option first, so only the custom one stays selected afterwards.
                    for (int i = 0; i < mCActivity.textID.length; i++) {
                        mCActivity.text[i].setVisibility(View.INVISIBLE);
                        mCActivity.images[i].setSelected(false);
                    }


                        ((TextView)getActivity().findViewById(R.id.cz_time_personalized)).setText(getString(R.string.until)+" "+saveValue_hour+":"+saveValue_minute);
                        // The custom option is always the last index (3 with four options),
                        // whatever was selected before.
                        mCActivity.images[mCActivity.textID.length-1].setSelected(true);
                        mCActivity.text[mCActivity.textID.length-1].setText(getString(R.string.edit_cz));
                        mCActivity.text[mCActivity.textID.length-1].setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.cz_arrow).setVisibility(View.INVISIBLE);
                        mCActivity.images[mCActivity.textID.length-1].setSelected(true);
                        // Keeps the activity's record of the current option in step with the
                        // picked custom time, so a later tap on it is treated as a deselect.
                        mCActivity.index_choosed=mCActivity.textID.length-1;
                        mCActivity.text[mCActivity.textID.length-1].setVisibility(View.VISIBLE);
                        mCActivity.image_arrow.setVisibility(View.INVISIBLE);

                    // The metric carries the computed delay in minutes, not the clock time that
                    // was picked.
                    mCActivity.saveMetrics(getString(R.string.czsettings_setcustomsilenttimer), "" + total_minutes_scheduler);

                }
            }
        }
    }

    /**
     * Logs a named event with the tracker's address and, when given, the silent interval. Callers
     * pass null when there is no interval. Any exception is swallowed, so a failure while logging
     * never reaches the calling UI code.
     */
    public void saveMetrics(String silent_string, String total_minutes_scheduler){
        try {
            AppMetrics appMetrics = AppMetrics.getInstance(this);
            HashMap<String, String> map = new HashMap<>();
            map.put("macAddress", this.filo.getAddress());
            if (total_minutes_scheduler != null) map.put("silentInterval", total_minutes_scheduler);
            appMetrics.logComplexEvent(silent_string, map);

        }catch(Exception e){

        }
    }

    /**
     * Gives the fragment the same Filo instance this activity changes and saves.
     */
    public Filo getFilo() {
        return filo;
    }

    /**
     * Navigation flags taken from the intent extras and passed on to NavigationUtility on back
     * press.
     */
    private boolean controlBTSended;
    private boolean generalControlSended;
    private boolean filo_not;


    private CustomizeAppBar appbar;
    private SwitchAdapter switchAd;
    private RelativeLayout disactivefor;
    private TextView edit;
    private ImageView image_arrow;
    /**
     * Parallel arrays for the four options: container, icon and label are matched by index, and
     * the last index is the custom period.
     */
    int [] chooseID = {R.id.cz_time_choose1_id, R.id.cz_time_choose2_id, R.id.cz_time_choose3_id, R.id.cz_time_choose4_id };
    int [] imageID = {R.id.cz_time_choose1_image, R.id.cz_time_choose2_image, R.id.cz_time_choose3_image, R.id.cz_time_choose4_image };
    int [] textID = {R.id.cz_time_choose1_text, R.id.cz_time_choose2_text, R.id.cz_time_choose3_text, R.id.cz_time_choose4_text};
    LinearLayout [] chooses ;
    ImageView [] images;
    TextView [] text;
    /**
     * Index of the option now selected, or -1 when none is.
     */
    int index_choosed = -1;
    /**
     * Set when the picker's close button is pressed, and cleared whenever an option is newly
     * selected.
     */
    private boolean pressCancel;

    public Filo filo;
    int i = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_cz);


        appbar = new CustomizeAppBar(this,"Comfort Zone",true);

        // A missing extras bundle throws NullPointerException here, and both flags then default to
        // false.
        try{
            controlBTSended = getIntent().getExtras().getBoolean("CONTROL_BT",false);
            generalControlSended = getIntent().getExtras().getBoolean("CONTROL_GENERAL",false);
        }catch(NullPointerException ex){
            controlBTSended = false;
            generalControlSended = false;
        }

        switchAd = new SwitchAdapter(this, R.id.switch_cz_enable);

        // The intent must carry a Filo under "FILO"; it is cast and read straight away with no
        // null check.
        filo = (Filo)getIntent().getExtras().get("FILO");


        disactivefor = (RelativeLayout)findViewById(R.id.disactivefor_layout);

        // Only DISACTIVATED hides the silent-period section; ACTIVATE and DISABLEFOR both show it.
        if(filo.getComfortActivated() == ComfortStatus.DISACTIVATED){
            switchAd.setChecked(false);
            disactivefor.setVisibility(View.INVISIBLE);
        }else{
            switchAd.setChecked(true);
            disactivefor.setVisibility(View.VISIBLE);

        }

        this.switchAd.setOnCheckedChangeListener(new CustomSwitchInterface() {
            @Override
            public void onCheckedChangeListener(boolean isChecked) {

                // Turning the switch on only activates the comfort zone. Turning it off also
                // cancels any alarm by calling setAlarm with a zero delay and false.
                if(isChecked){
                    filo.setComfortActivated(ComfortStatus.ACTIVATE);
                    disactivefor.setVisibility(View.VISIBLE);
                    saveMetrics(getString(R.string.cz_enable), null);
                }else{
                    filo.setComfortActivated(ComfortStatus.DISACTIVATED);
                    disactivefor.setVisibility(View.INVISIBLE);
                    ComfortUtility.getInstance().setAlarm(SettingCZ.this, 0, filo, "",false);
                    saveMetrics(getString(R.string.cz_disable), null);

                }

                // The status is saved after either branch, so the stored Filo always matches the
                // switch.
                Repository.getInstance(SettingCZ.this).updateComfortValue(filo);

            }
        });

        chooses = new LinearLayout[chooseID.length];
        images = new ImageView[chooseID.length];
        text = new TextView[chooseID.length];

        edit = (TextView)findViewById(R.id.cz_time_choose4_text);
        image_arrow = (ImageView)findViewById(R.id.cz_arrow);


        // Looks up each option's views and wires a click listener to it. option freezes the index
        // so each listener works on its own option.
        for(int i =0; i < chooses.length ; i++){
            chooses[i] = (LinearLayout)findViewById(chooseID[i]);
            images[i] = (ImageView)findViewById(imageID[i]);
            text[i] = (TextView)findViewById(textID[i]);

            final int option = i;
            chooses[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An option that is not selected counts as a select request; an already
                    // selected one counts as a deselect.
                    if(!images[option].isSelected()) { // SELECT ITEM
                        pressCancel = false;

                        // The custom option does not change state here: the picker's onTimeSet
                        // does it, and nothing changes if the dialog is closed.
                        if(option == chooseID.length -1){ //personalizza!!
                            Log.i("selected 4" , "ho premuto personalizza");
                            DialogFragment newFragment = new TimePickerFragment();
                            newFragment.show(getFragmentManager(), "timePicker");
                            //INTERNA AL FRAGMENT SI FA IL COMFORTACTIVATED = DISABLEFOR

                        }
                        else {

                            images[option].setSelected(true);

                            // Only indices that have a preset duration in
                            // ComfortUtility.timeCZsilent schedule an alarm; any other index is
                            // only marked selected.
                            if(option < ComfortUtility.timeCZsilent.length) {


                                filo.setComfortActivated(ComfortStatus.DISABLEFOR);
                                Repository.getInstance(SettingCZ.this).updateComfortValue(filo);
                                ComfortUtility.getInstance().setAlarm(SettingCZ.this, ComfortUtility.timeCZsilent[option], filo, "",true);

                                // Stores the option index, the current time in milliseconds and
                                // the duration, then reads the pair back at once so the label
                                // shows text worked out by SettingPreference.
                                SettingPreference.getInstance().saveCZPreferenceNotDisturb(SettingCZ.this, filo , ""+option , String.valueOf(System.currentTimeMillis()) , ComfortUtility.timeCZsilent[option]+"");
                                Pair<Integer, String> p = SettingPreference.getInstance().getCZPreferenceNotDisturb(SettingCZ.this, filo);

                                // Clears all options before the switch marks the chosen one, so
                                // only one stays selected.
                                for (int i = 0; i < textID.length; i++) {
                                    text[i].setVisibility(View.INVISIBLE);
                                    images[i].setSelected(false);
                                }

                                switch (option) {
                                    case 0:
                                        images[0].setSelected(true);
                                        index_choosed = 0;
                                        text[0].setVisibility(View.VISIBLE);
                                        text[0].setText(p.second);
                                        saveMetrics(getString(R.string.czsettings_setminsilenttimer), ""+ComfortUtility.timeCZsilent[0]);

                                        // Each case returns, so the "selected" log below runs only
                                        // on the path without a preset duration.
                                        return;
                                    case 1:
                                        images[1].setSelected(true);
                                        index_choosed = 1;
                                        text[1].setVisibility(View.VISIBLE);
                                        text[1].setText(p.second);
                                        saveMetrics(getString(R.string.czsettings_setmediumsilenttimer), ""+ComfortUtility.timeCZsilent[1]);
                                        return;
                                    case 2:
                                        images[2].setSelected(true);
                                        index_choosed = 2;
                                        text[2].setVisibility(View.VISIBLE);
                                        text[2].setText(p.second);
                                        saveMetrics(getString(R.string.czsettings_setmaxsilenttimer), ""+ComfortUtility.timeCZsilent[2]);
                                        return;
                                    case 3:
                                        images[3].setSelected(true);
                                        index_choosed = 3;
                                        text[3].setVisibility(View.VISIBLE);
                                        text[3].setText(p.second);
                                        image_arrow.setVisibility(View.INVISIBLE);
                                        return;

                                    default:
                                        return;
                                }


                            }else {
                                // Without a preset duration, the previous selection is cleared by
                                // hand and this index is recorded.
                                if (index_choosed != -1) {
                                    images[index_choosed].setSelected(false);
                                }
                                index_choosed = option;
                            }

                        }
                        Log.i("selected" , ""+ imageID[option]);


                    } else{
                        // DESELECT ITEM
                        images[option].setSelected(false);
                        Log.i("not selected" , ""+ imageID[option]);

                        // Deselecting the current option, a preset or the custom slot, resets
                        // the selection, hides its label and turns the comfort zone back on.
                        if(option == index_choosed){

                            index_choosed = (-1);
                            text[option].setVisibility(View.INVISIBLE);
                            filo.setComfortActivated(ComfortStatus.ACTIVATE);
                            Repository.getInstance(SettingCZ.this).updateComfortValue(filo);
                            ComfortUtility alarm = ComfortUtility.getInstance();

                            // Its alarm is cancelled; a cancel reads no delay (the custom slot has
                            // none in timeCZsilent).
                            alarm.setAlarm(SettingCZ.this, 0, filo,"", false);

                            AppMetrics appMetrics = AppMetrics.getInstance(SettingCZ.this);


                            // The event name follows the option's index: 0 for the minimum timer,
                            // 1 medium, 2 maximum, 3 custom.
                            switch (option){
                                case 0:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removeminsilenttimer));
                                    break;
                                case 1:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removemediumsilenttimer));
                                    break;
                                case 2:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removemaxsilenttimer));
                                    break;
                                case 3:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removecustomsilenttimer));
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if(option < ComfortUtility.timeCZsilent.length){
                            filo.setComfortActivated(ComfortStatus.ACTIVATE);
                            Repository.getInstance(SettingCZ.this).updateComfortValue(filo);
                            ComfortUtility alarm = ComfortUtility.getInstance();
                            alarm.setAlarm(SettingCZ.this, ComfortUtility.timeCZsilent[option] , filo, "",false);

                            AppMetrics appMetrics = AppMetrics.getInstance(SettingCZ.this);

                            switch (option) {
                                case 0:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removeminsilenttimer));
                                    break;
                                case 1:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removemediumsilenttimer));
                                    break;
                                case 2:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removemaxsilenttimer));
                                    break;
                                case 3:
                                    appMetrics.logSimpleEvent(getString(R.string.czsettings_removecustomsilenttimer));
                            }
                        }
                    }
                }
            });
        }

        // The custom option's label opens the same picker, so the chosen time can be edited
        // without deselecting the option first.
        edit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getFragmentManager(), "timePicker");

            }
        });

        // Restores the selection after launch while a silent period is active; p.first is the
        // option index saved at selection time.
        if (filo.getComfortActivated() == ComfortStatus.DISABLEFOR) {
            Pair<Integer, String> p = SettingPreference.getInstance().getCZPreferenceNotDisturb(SettingCZ.this, filo);


            for (int i = 0; i < textID.length; i++) {
                text[i].setVisibility(View.INVISIBLE);
            }

            // The arrow shows for preset periods and is hidden again only when the saved index is
            // the custom slot 3.
            image_arrow.setVisibility(View.VISIBLE);


            switch (p.first) {
                case 0:
                    images[0].setSelected(true);
                    index_choosed = 0;
                    text[0].setVisibility(View.VISIBLE);
                    text[0].setText(p.second);
                    break;
                case 1:
                    images[1].setSelected(true);
                    index_choosed = 1;
                    text[1].setVisibility(View.VISIBLE);
                    text[1].setText(p.second);
                    break;
                case 2:
                    images[2].setSelected(true);
                    index_choosed = 2;
                    text[2].setVisibility(View.VISIBLE);
                    text[2].setText(p.second);
                    break;
                case 3:
                    images[3].setSelected(true);
                    index_choosed = 3;
                    text[3].setVisibility(View.VISIBLE);
                    text[3].setText(p.second);
                    image_arrow.setVisibility(View.INVISIBLE);
                    break;

                // An unknown saved index leaves every option unselected and every label hidden.
                default:
                    break;
            }
        }
    }



    // Opzioni da mettere nella barra di navigazione principale
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();
        // The toolbar home button follows the same back path, so NavigationUtility is called in
        // both cases.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Called from the picker's close button.
     */
    public void pressCancel(){
        pressCancel = true;
    }

    @Override
    public void onBackPressed(){
        // The activity finishes first, then NavigationUtility gets the current Filo and the two
        // flags.
        super.onBackPressed();

        NavigationUtility navUt = new NavigationUtility();
        navUt.settingsCZBack(SettingCZ.this, filo, controlBTSended, generalControlSended);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {

    // Both flags are cleared once the activity pauses, so a back press after the activity returns
    // passes false for both.
    super.onPause();
        controlBTSended =false;
        generalControlSended =false;
    }

}
