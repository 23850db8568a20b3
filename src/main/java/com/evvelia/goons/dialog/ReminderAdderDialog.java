/*
 * Collects a date and a time for a new reminder through two picker dialogs, checks that both were
 * picked and that the moment lies in the future, then stores the reminder through DBHelper and
 * tells the caller through Callback.onAdd. The calendar made in the caller's constructor is the
 * state the pickers and the OK button share: each picker writes its own fields into it, and the
 * label it sets shows the value. The labels' prompt text marks what has not been picked yet, so
 * both the pickers and the OK check test it.
 */
package com.evvelia.goons.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvelia.goons.R;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class ReminderAdderDialog extends DialogFragment {

	// Called once, only after the checks pass and the reminder has been handed to DBHelper.
	public interface Callback {
		public void onAdd();
	}

	// These four are passed unchanged to DBHelper.addReminder along with the picked moment; this
	// dialog reads none of them itself.
	String type;
	String which;
	String detailPrimary;
	String theme;
	Callback callback;

	TextView launcherDate;
	TextView launcherTime;
	Button ok;
	Button cancel;

	// Holds the reminder moment. It is created in the caller's constructor, so it keeps that
	// moment's seconds and milliseconds, which no picker changes: built at 10:15:42 and set to
	// 10:16, it stands for 10:16:42.
	Calendar input;

	View.OnClickListener launcherDateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int initialYear;
			int initialMonth;
			int initialDay;

			// While the label still reads the prompt, no date has been chosen, so the picker opens
			// on today; after a pick it reopens on the date in input.
			if (launcherDate.getText().toString().equals("Tap to select date...")) {
				Calendar cal = Calendar.getInstance();
				initialYear = cal.get(Calendar.YEAR);
				initialMonth = cal.get(Calendar.MONTH);
				initialDay = cal.get(Calendar.DAY_OF_MONTH);
			} else {
				initialYear = input.get(Calendar.YEAR);
				initialMonth = input.get(Calendar.MONTH);
				initialDay = input.get(Calendar.DAY_OF_MONTH);
			}

			DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Only the date fields change, so a time already picked stays.
					input.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					input.set(Calendar.MONTH, monthOfYear);
					input.set(Calendar.YEAR, year);
					// Full month name, day without padding and four-digit year.
					SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
					launcherDate.setText(formatter.format(input.getTime()));
				}
			}, initialYear, initialMonth, initialDay);
			dialog.show();
		}
	};

	View.OnClickListener launcherTimeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int initialHour;
			int initialMinute;
			
			// With no time chosen, the picker suggests one minute from now, so accepting the
			// default gives a time after the current minute. At 23:59 this gives 00:00, and the
			// date part still comes from input, not from this shifted calendar.
			if (launcherTime.getText().toString().equals("Tap to select time...")) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);
				initialHour = cal.get(Calendar.HOUR_OF_DAY);
				initialMinute = cal.get(Calendar.MINUTE);
			} else {
				initialHour = input.get(Calendar.HOUR_OF_DAY);
				initialMinute = input.get(Calendar.MINUTE);
			}

			TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					input.set(Calendar.HOUR_OF_DAY, hourOfDay);
					input.set(Calendar.MINUTE, minute);
					// Twelve-hour label with an AM/PM marker, matching the picker, which the false
					// argument opens in 12-hour mode.
					SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
					launcherTime.setText(formatter.format(input.getTime()));
				}
			}, initialHour, initialMinute, false);
			dialog.show();
		}
	};

	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checks run in the order date, time, past. The first one that fails shows a
			// message and keeps the dialog open.
			if (launcherDate.getText().equals("Tap to select date...")) {
				Misc.showDismissOnlyDialog(getActivity(), "Select date first", "Choose the date when the reminder will be shown first before proceeding.");
				return;
			} else if (launcherTime.getText().equals("Tap to select time...")) {
				Misc.showDismissOnlyDialog(getActivity(), "Select time first", "Choose a time when the reminder will be shown first before proceeding.");
				return;
			} else if (new Date().after(input.getTime())) {
				Misc.showDismissOnlyDialog(getActivity(), "Error", "The date and time your entered has already passed. Try again.");
				return;
			}

			// Reached only when all three checks pass. onAdd runs after the store call, and the
			// dialog closes last.
			DBHelper.addReminder(getActivity(), input, type, which, detailPrimary, theme);
			callback.onAdd();
			getDialog().dismiss();
		}
	};

	/**
	 * Used by the framework to re-create a shown dialog after a rotation or a process restore.
	 * The caller's values and callback are gone then, so onCreateDialog closes the dialog.
	 */
	public ReminderAdderDialog() {

	}

	// The normal entry point. input starts as the current moment and is then changed field by
	// field by the pickers.
	public ReminderAdderDialog(String type, String which, String detailPrimary, String theme, Callback callback) {
		this.type = type;
		this.which = which;
		this.detailPrimary = detailPrimary;
		this.theme = theme;
		this.callback = callback;
		input = Calendar.getInstance();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Re-created by the framework with no callback: the dialog is removed before it shows.
		if (callback == null) {
			dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Add reminder");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_reminder_adder, null);

		launcherDate = (TextView) view.findViewById(R.id.dialog_reminder_adder_launcher_date_picker);
		launcherDate.setOnClickListener(launcherDateListener);
		launcherTime = (TextView) view.findViewById(R.id.dialog_reminder_adder_launcher_time_picker);
		launcherTime.setOnClickListener(launcherTimeListener);
		ok = (Button) view.findViewById(R.id.dialog_reminder_adder_action_ok);
		ok.setOnClickListener(okListener);
		cancel = (Button) view.findViewById(R.id.dialog_reminder_adder_action_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without storing anything or calling back.
				getDialog().dismiss();
			}
		});

		builder.setView(view);
		return builder.create();
	}

}
