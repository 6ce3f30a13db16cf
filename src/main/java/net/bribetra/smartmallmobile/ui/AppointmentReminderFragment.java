/*
 * Lets the user pick a time of day, schedules a one-shot wake-up alarm that broadcasts to
 * CallAlarm, and can cancel that alarm. The chosen time text is stored in private
 * SharedPreferences, so the label shows it again when the page is rebuilt. The set and unset
 * buttons both build a PendingIntent for CallAlarm with request code 1, which is how cancel finds
 * the alarm set earlier. The title and back controllers must be injected through the setters
 * before onCreateView and onResume run, since both use them without a null check.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.remind.CallAlarm;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobilehospital.R;

public class AppointmentReminderFragment extends FragmentBase {
	public static final String TAG = "AppointmentReminderFragment";
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	/**
	 * Name of the preferences file; its key "text_1" holds the displayed alarm time and is absent
	 * when no alarm is set.
	 */
	private static final String ALARM_PREFS = "temp_1";
    private TextView textView;
    private Button setbtn;
    private Button unsetbtn;
    /**
     * The button handler and the picker callback share this Calendar, and each use resets it to
     * the current time first.
     */
    Calendar c = Calendar.getInstance();
	
	/**
	 * Copies each map entry into the argument Bundle as a string; a null map yields empty
	 * arguments.
	 */
	public static AppointmentReminderFragment newInstance(Map<String, String> param) {
		AppointmentReminderFragment instance = new AppointmentReminderFragment();
		
		Bundle bundle = new Bundle();
		if (param != null) {
			Iterator<String> it = param.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				bundle.putString(key, param.get(key));
			}
		}
		instance.setArguments(bundle);
		
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("appointment_reninder");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The back button returns through the back controller, using the same name that onCreate
		// registers.
		mTitleController.setLeftButton(new View.OnClickListener(){
			public void onClick(View arg0) {
				mFragmentBackController.replaceBack("appointment_reninder");
			}});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("预约提醒");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		
		View v = null;
		// On first creation this inflates and caches the view. When the fragment is reattached, it
		// reuses the cached view and first detaches it from its old parent, because a view can
		// have only one parent.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.appointment_reminder_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	private void initView(View v) {
		 textView = (TextView) v.findViewById(R.id.textview1);
		 setbtn = (Button) v.findViewById(R.id.setclock);
        unsetbtn = (Button) v.findViewById(R.id.unsetclock);

        SharedPreferences sp = getActivity().getSharedPreferences(ALARM_PREFS, Context.MODE_PRIVATE);
        // Falls back to the no-alarm message when nothing was saved.
        String alarmText = sp.getString("text_1", "当前没有设置闹钟!");

        textView.setText(alarmText);


        setbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens at the current hour and minute in 24-hour mode, which the last
                // argument (true) selects.
                c.setTimeInMillis(System.currentTimeMillis());
                int currentHour = c.get(Calendar.HOUR_OF_DAY);
                int currentMinute = c.get(Calendar.MINUTE);
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Rebuilds today's date with the picked hour and minute and zeroes seconds
                        // and milliseconds. For example, picking 08:30 at 09:00 gives a past
                        // instant, so the check below moves it to 08:30 tomorrow.
                        c.setTimeInMillis(System.currentTimeMillis());
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        // A time already past today rings tomorrow.
                        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                            c.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        Intent intent = new Intent(getActivity(), CallAlarm.class);
                        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code
                        // 1, so setting again replaces the earlier alarm instead of adding a
                        // second one.
                        PendingIntent sender = PendingIntent.getBroadcast(
                        		getActivity(), 1, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

                        // RTC_WAKEUP takes wall-clock millis and wakes the device.
                        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);

                        // Minutes are not zero-padded, so 8:05 is stored and shown as "8:5".
                        String timeText = hourOfDay + ":" + minute;

                        textView.setText(timeText);
                        // kept for the next time the page opens
                        getActivity().getSharedPreferences(ALARM_PREFS, Context.MODE_PRIVATE).edit().putString("text_1", timeText).commit();
                        Toast.makeText(getActivity(), "设定的时间为:" + timeText,
                                Toast.LENGTH_LONG).show();
                    }
                }, currentHour, currentMinute, true).show();

            }
        });

        unsetbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // same request code as when the alarm was set, so the matching PendingIntent is cancelled
                Intent intent = new Intent(getActivity(), CallAlarm.class);
                PendingIntent sender = PendingIntent.getBroadcast(
                		getActivity(), 1, intent, 0);
                AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);

                textView.setText("当前没有设置闹钟!");
                // Removing the key makes the next load fall back to the no-alarm message.
                getActivity().getSharedPreferences(ALARM_PREFS, Context.MODE_PRIVATE).edit().remove("text_1").commit();
                Toast.makeText(getActivity(), "闹钟已经取消",
                        Toast.LENGTH_LONG).show();
            }
        });

        LayoutInflater inflater=LayoutInflater.from(getActivity());
        View dialog=inflater.inflate(R.layout.timetest, null);
        final TimePicker tPicker=(TimePicker) dialog.findViewById(R.id.tPicker);
        tPicker.setIs24HourView(true);

	}
	
	/**
	 * Must be called before the view is created, because onCreateView calls the title controller
	 * directly.
	 */
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}
	
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}
	
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		mFragmentBackController = c; 
	}

}
