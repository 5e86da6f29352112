/*
 * Edits the list of allowed time ranges, stored as one preference string of "HH:MM-HH:MM" entries
 * joined by "#". onActivityCreated splits the string into values, a list shared with the adapter,
 * so changes show after a notify. A row click or the add menu item opens a dialog with two
 * TimePickers. Each time change runs validateTime, which keeps dateRange at the picked range or
 * null and enables Accept only when valid. Accept goes through addRow, which appends or replaces,
 * refreshes and then save() joins the list back into the preference. Deleting in the adapter edits
 * the same list and saves.
 */
package com.meldaro.kidsshell.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meldaro.kidsshell.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AllowedHoursFragment extends ListFragment {

	public static final String SEPARATOR_SIGN = "#";
	/**
	 * Range of the dialog currently open. It is read by the Accept handler and is null while the
	 * picked times are invalid.
	 */
	private String dateRange = null;
	/**
	 * The same list instance is handed to the adapter, which shows its contents directly. Every
	 * edit here must be followed by a notify to redraw.
	 */
	private List<String> values;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		String allowedHours = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.key_allowed_hours), null);
		values = new ArrayList<String>();
		if(allowedHours != null) {
			// Example: "08:00-10:00#14:00-16:00" gives two rows. With no stored value the list
			// starts empty.
			values.addAll(Arrays.asList(allowedHours.split(SEPARATOR_SIGN)));
		}
		
		setListAdapter(new AllowedHoursAdapter(getActivity(), values));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String row = (String) getListView().getItemAtPosition(position);
		// A row such as "08:00-10:00" splits into the start and end times. Its position is passed
		// on, so Accept replaces this row.
		String[] data = row.split("-");
		
		showEditDialog(data[0], data[1], position);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 0 is the one onOptionsItemSelected treats as "add".
		MenuItem addItem = menu.add(0, 0, 0, null);
		addItem.setIcon(android.R.drawable.ic_menu_add);
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// A new range defaults to 12:00-15:00. Position -1 tells addRow to append.
			showEditDialog("12:00", "15:00", -1);
			break;

		case android.R.id.home:
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void validateTime(AlertDialog dialog, int fromHour, int fromMinute, int toHour, int toMinute) {
		boolean isValidRange = true;
		// The end must be strictly later on the same day. 15:00 to 12:00 and 12:30 to 12:30 are
		// both rejected, so ranges across midnight can't be entered.
		if (fromHour > toHour || (fromHour == toHour && fromMinute >= toMinute)) {
          isValidRange = false;
       }
		
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValidRange);
		
		// Example: 9, 5, 17, 0 gives "09:05-17:00". Hours come from hourOfDay, so the stored text
		// is in 24-hour form whatever the picker display.
		dateRange = isValidRange ? format(fromHour) + ":" + format(fromMinute) + "-" + format(toHour) + ":" + format(toMinute) : null;
	}
	
	private String format(int number) {
		// Pads to two digits: 7 becomes "07", 12 stays "12".
		return number < 10 ? "0" + number : number + "";
	}

	private void showEditDialog(String from, String to, final int position) {
		View rangePicker = LayoutInflater.from(getActivity()).inflate(R.layout.time_range_picker_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.settings_allowed_hours)
		.setView(rangePicker)
		.setPositiveButton(R.string.dialogs_button_accept, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if(dateRange != null) {
					addRow(dateRange, position);
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.dialogs_button_cancel, null);
		
		final AlertDialog dialog = builder.create();
		
		final TimePicker fromPicker = (TimePicker) rangePicker.findViewById(R.id.time_picker_from); 
		// The display follows the system 12/24-hour setting. The values handed to validateTime are
		// always 0 to 23 hours.
		fromPicker.setIs24HourView(is24HourFormat());
		final TimePicker toPicker = (TimePicker) rangePicker.findViewById(R.id.time_picker_to);
		toPicker.setIs24HourView(is24HourFormat());
		
		String[] fromData = from.split(":");
		// Each picker's values are set before its own listener is attached, so loading the initial
		// times doesn't run validation.
		fromPicker.setCurrentHour(Integer.parseInt(fromData[0]));
		fromPicker.setCurrentMinute(Integer.parseInt(fromData[1]));
		fromPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Reads the other picker's current time, so every change checks the whole range.
				validateTime(dialog, hourOfDay, minute, toPicker.getCurrentHour(), toPicker.getCurrentMinute());
			}
		});
		String[] toData = to.split(":");
		toPicker.setCurrentHour(Integer.parseInt(toData[0]));
		toPicker.setCurrentMinute(Integer.parseInt(toData[1]));
		toPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				validateTime(dialog, fromPicker.getCurrentHour(), fromPicker.getCurrentMinute(), hourOfDay, minute);
			}
		});
		
		// The starting range is taken as valid without validation, so Accept is enabled at once.
		// Accepting unchanged writes the same text back.
		dateRange = from + "-" + to;
		
		dialog.show();
	}
	
	private boolean is24HourFormat() {
		return android.text.format.DateFormat.is24HourFormat(getActivity());
	}
	
	private void addRow(String value, int position) {
		// -1 means a new row to append; any other value replaces the row at that index.
		if(position == -1) {
			values.add(value);
		} else {
			values.set(position, dateRange);
		}
		
		notifyDataSetChanged();
		save();
	}
	
	private void notifyDataSetChanged() {
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}
	
	private void save() {
		// An empty list is stored as null rather than "", so the next load starts with an empty
		// list.
		String s = values.isEmpty() ? null : join(values, SEPARATOR_SIGN);
		
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
		.putString(getString(R.string.key_allowed_hours), s).commit();
	}
	
	/**
	 * Example: ["08:00-10:00", "14:00-16:00"] with "#" gives "08:00-10:00#14:00-16:00". A null or
	 * empty iterable gives "".
	 */
	private String join(Iterable< ? extends Object > elements, CharSequence separator) {
		StringBuilder builder = new StringBuilder();
        if ( elements != null ) {
            Iterator< ? extends Object > iter = elements.iterator();
            if ( iter.hasNext() ) {
                builder.append( String.valueOf( iter.next() ) );
                while ( iter.hasNext() ) {
                    builder.append( separator ).append( String.valueOf( iter.next() ) );
                }
            }
        }
        return builder.toString();
	}
	
    private class AllowedHoursAdapter extends ArrayAdapter<String> {

        private List<String> values;
        private Context context;

        public AllowedHoursAdapter(Context context, List<String> values) {
            super(context, R.layout.allowed_hours_row, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.allowed_hours_row, null);
            }

            TextView dateRangeText = (TextView) view.findViewById(R.id.date_range_text);
            dateRangeText.setText(values.get(position));
            // The listener is set again on every bind, so on a recycled view the captured position
            // matches the row shown now. Delete removes from the shared list, saves through the
            // fragment and redraws.
            view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					values.remove(position);
					save();
					notifyDataSetChanged();
				}
			});

            return view;
        }

    }
}
