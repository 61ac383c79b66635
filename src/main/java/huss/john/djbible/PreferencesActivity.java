/*
 * Settings screen for the plan starting date, the completed-through date, the font size and
 * whether landscape is allowed. Each button opens one of three numbered dialogs through
 * showDialog, and onCreateDialog maps that id to a builder method. A pick goes through a static
 * helper back into an instance method, which updates the plan or AppState and refreshes the
 * matching label. Progress is recomputed after date changes and again whenever the screen pauses.
 */
package huss.john.djbible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import app.model.AppState;
import app.ui.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PreferencesActivity extends BaseActivity {
	
	/**
	 * Linear search that returns the first index whose element equals item, or -1 when there is
	 * none. The elements must be non-null because equals is called on them. A result of -1 makes
	 * the font-size list open with no row checked.
	 */
	public static int indexOf(String[] arr, String item) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(item)) {
				return i;
			}
		}
		
		return -1;
	}
	
    /**
     * REORDER_TO_FRONT brings an existing settings screen forward instead of stacking a second
     * copy.
     */
    public static void start(Activity con) {
    	Intent i = new Intent(con, PreferencesActivity.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	con.startActivity(i);
    }

	static void notifyLandscapeChanged(PreferencesActivity activity, boolean landscapeAllowed) {
		activity.setLandscapeLabel(landscapeAllowed);
	}

    static void onDatePicked(PreferencesActivity activity, int year, int month, int dayOfMonth) {
    	activity.saveCompletedDate(year, month, dayOfMonth);    }

    static void onFontSizePicked(PreferencesActivity activity, String fontSize) {
    	activity.saveFontSize(fontSize);    }

    static void onStartingDatePicked(PreferencesActivity activity, Date date) {
    	activity.setStartingDate(date);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		
		setTitle("Settings");
		setBackLabel("Home");
		
		// Dialog ids 0, 1 and 2 must match the cases in onCreateDialog.
		findViewById(R.id.btnStartingDate).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showDialog(0); } });
		setStartingDateLabel(getPlan().getStartDate());
		
		findViewById(R.id.btnCompletedThruDate).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showDialog(1); } });
		setCompletedThruLabel(getPlan().getCompletedThruDate());
		
		findViewById(R.id.btnFontSize).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showDialog(2); } });
		setFontSizeLabel(AppState.getInstance().getFontSize());
		
		// The toggle writes the inverted flag and then reads it back, so the label shows whatever
		// AppState actually holds.
		findViewById(R.id.btnLandscape).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Toggle landscape
				AppState.getInstance().setLandscapeAllowed(!AppState.getInstance().isLandscapeAllowed());
				
				//Update the label
				notifyLandscapeChanged(PreferencesActivity.this, AppState.getInstance().isLandscapeAllowed());
			}
		});
		setLandscapeLabel(AppState.getInstance().isLandscapeAllowed());
	}
	
	/**
	 * Activity calls this only the first time an id is shown and then reuses that dialog. Values
	 * read inside the builders, such as today's month or the preselected row, therefore reflect
	 * the moment the dialog was first opened.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    
	    Dialog dialog;
	    switch(id) {
	    case 0:
	    	dialog = createStartingDateDialog();
	    	break;
	    case 1:
	    	dialog = createDatePickerDialog();
	    	break;
	    case 2:
	    	dialog = createFontSizeDialog();
	    	break;
	    default:
	    	dialog = null;
	    }

	    return dialog;
	}

    private Dialog createDatePickerDialog() {
    	//Completed thru date
		DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() { public void onDateSet(DatePicker view, int year, int month, int day) { onDatePicked(PreferencesActivity.this, year, month, day);}};
		// Calendar.MONTH and DatePickerDialog both count months from zero, so the value passes
		// through unchanged. saveCompletedDate relies on the same zero-based month.
		Calendar cal = new GregorianCalendar();
		cal.setTime(getPlan().getCompletedThruDate());
    	return new DatePickerDialog(this, onDateSet, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

    private Dialog createFontSizeDialog() {
    	// These display strings are also the values stored as the font size, which is how indexOf
    	// finds the saved size among the rows.
    	final String[] sizes = { "Small", "Medium", "Large", "Extra Large" };
    	 
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Select Font Size");
    	builder.setSingleChoiceItems(sizes, indexOf(sizes, AppState.getInstance().getFontSize()), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	onFontSizePicked(PreferencesActivity.this, sizes[item]);
    	        dialog.dismiss();
    	    }
    	});
    	return builder.create();
	}

	/**
	 * Builds 13 choices: the first of each month, at midnight, from eleven months back through
	 * next month. Example: if the current month is March, the entries run from April of last year
	 * to April of next year, and index 11 is this March.
	 */
	private Dialog createStartingDateDialog() {
		Calendar cal = new GregorianCalendar();
		// Clearing the day and time fields lets equals match a plan start that falls exactly on a
		// month's first millisecond. Any other start time matches no row, so index 11 stays
		// selected.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Date[] dates = new Date[13];
		int selected = 11;//Default to the current month
		cal.add(Calendar.MONTH, -11);
		for (int i = 0; i <= 12; i++) {
			dates[i] = cal.getTime();
			if (getPlan().getStartDate().equals(dates[i])) {
				//This is the plan date
				selected = i;
			}
			cal.add(Calendar.MONTH, 1);
		}
		
		// The day printed in every entry is 1, because the calendar was set to the first of the
		// month.
		DateFormat format = new SimpleDateFormat("MMMM d yyyy");
		final String[] dateStrings = new String[13];
		for (int i = 0; i <= 12; i++) {
			dateStrings[i] = format.format(dates[i]);
		}
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Select Starting Date");
    	builder.setSingleChoiceItems(dateStrings, selected, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	onStartingDatePicked(PreferencesActivity.this, dates[item]);
    	        dialog.dismiss();
    	    }
    	});
    	return builder.create();
	}

	@Override
	protected void onPauseExtra() {
		refreshProgress();
	}

	private void refreshProgress() {
		getApp().updateProgress();
	}

	private void setCompletedThruLabel(Date date) {
		TextView label = findViewById(R.id.lblCompletedThruDateValue);
		label.setText(new SimpleDateFormat("MMM d, yyyy").format(date));
	}

	private void setFontSizeLabel(String size) {
		TextView label = findViewById(R.id.lblFontSizeValue);
		label.setText(size);
	}

	private void setLandscapeLabel(boolean landscapeAllowed) {
		TextView label = findViewById(R.id.lblLandscapeValue);
		label.setText(landscapeAllowed ? "Yes" : "No");
	}

	private void setStartingDate(Date date) {
		// A start month other than January passes "Custom starting date" to onTextChanged before
		// the plan is updated.
		if (date.getMonth() != Calendar.JANUARY) {
			onTextChanged("Custom starting date");
		}

		//Set the plan properties
		getPlan().setStartDate(date);
		
		refreshProgress();
		setStartingDateLabel(date);
		// The completed-through label is read again from the plan after the start date changes,
		// rather than keeping its old text.
		setCompletedThruLabel(getPlan().getCompletedThruDate());
    }

	private void setStartingDateLabel(Date date) {
		TextView label = findViewById(R.id.lblStartingDateValue);
		label.setText(new SimpleDateFormat("MMM d, yyyy").format(date));
	}

	private void saveCompletedDate(int year, int month, int dayOfMonth) {
		// GregorianCalendar builds midnight local time from the zero-based month that the picker
		// supplies.
		Date selectedDate = new GregorianCalendar(year, month, dayOfMonth).getTime();
		
		try {
			getPlan().markCompletedThru(selectedDate);
		}
		catch (IllegalArgumentException ile) {
			Toast.makeText(this, "The completed date cannot be before the starting date", Toast.LENGTH_LONG).show();
			return;
		}
		
		//Update any progress
		refreshProgress();

		setCompletedThruLabel(getPlan().getCompletedThruDate());
	}

	private void saveFontSize(String fontSize) {
		//Set Font Size
		AppState.getInstance().setFontSize(fontSize);
		setFontSizeLabel(fontSize);
	}
}
