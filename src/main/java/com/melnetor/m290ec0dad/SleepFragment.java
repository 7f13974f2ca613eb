/*
 * Lets the user pick a sleep-timer length of up to 23 hours 59 minutes and shows the remaining
 * time as hh:mm:ss. The timer itself is handed to ConfigSingleton. This fragment's CountDownTimer
 * only drives the on-screen countdown and is cancelled with the view. When a view is created while
 * the singleton still holds a timer, the pickers are hidden and the display restarts from
 * getCountDownRemains. hidePickers and showPickers switch between the two states and set the
 * button label that the click handler reads.
 */
package com.melnetor.m290ec0dad;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    NumberPicker hours, minutes;
    TextView sleepTimer, hourText, minuteText;
    Button timerBtn;
    View rootView;
    ConfigSingleton config;
    /**
     * Display-only timer for the current view. It is set to null when it finishes and replaced
     * each time startTimer runs.
     */
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);

        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();
        // A timer still held by the singleton from an earlier view resumes on screen from its
        // remaining milliseconds.
        if(config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }


        // The label set by hidePickers or showPickers picks the branch. Under "Stop", both the
        // singleton's timer and the display timer are cancelled; otherwise both are started with
        // the picked length.
        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timerBtn.getText() == "Stop") {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }else {
                        hidePickers();
                        showMsg();
                        // Length in milliseconds: 1 hour 30 minutes gives 3,600,000 + 1,800,000 =
                        // 5,400,000, which is passed to the singleton and to the display timer
                        // alike.
                        config.setCountDownTimer((TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue())), getContext());
                        startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                    }
            }});

        return rootView;
    }

    private void startTimer(long time){
                // Ticks once a second to refresh the text. onFinish only resets this screen.
                countDownTimer = new CountDownTimer(time, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Minutes and seconds are remainders of the larger unit. For 3,725,000 ms:
                        // 1 hour, 62 − 60 = 2 minutes and 3,725 − 3,720 = 5 seconds, shown as
                        // "01:02:05".
                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                        sleepTimer.setText(hms);
                    }

                    public void onFinish() {
                        countDownTimer = null;
                        showPickers();
                    }
                }.start();
    }

    /**
     * INVISIBLE rather than GONE keeps the pickers' space, so the countdown text swaps in without
     * the layout moving.
     */
    private void hidePickers(){
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * The display timer belongs to this view. A new view starts its own from the singleton's timer.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Confirmation only; OK just closes the dialog.
     */
    public void showMsg() {
        AlertDialog.Builder adb=new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        adb.setPositiveButton("OK", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }});
        AlertDialog alert = adb.create();

        alert.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
