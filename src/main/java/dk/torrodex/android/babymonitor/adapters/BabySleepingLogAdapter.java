package dk.torrodex.android.babymonitor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.BabySleepLog;
import dk.torrodex.android.babymonitor.services.DbHandler;

import java.text.DateFormat;
import java.util.LinkedList;

/**
 * List adapter over the sleep log rows read from DbHandler once, at construction; later database
 * changes show only after a new adapter is built.
 */
public class BabySleepingLogAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private LinkedList<BabySleepLog> babySleepLogs;
	private DbHandler dbHandler;

	static class ViewHolder {
		TextView textview_timestamp;
		TextView textview_sleepingtime;
		TextView textview_comment;
	}

	public BabySleepingLogAdapter(Context context) {
		babySleepLogs = new LinkedList<BabySleepLog>();

		this.context = context;
		dbHandler = new DbHandler(context);

		babySleepLogs = dbHandler.getBabySleepLogs();

		// Cache the LayoutInflater to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return babySleepLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.babysleeplog_listview_item, null);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.textview_sleepingtime = (TextView) convertView
					.findViewById(R.id.babysleeplog_listviewitem_text);
			holder.textview_timestamp = (TextView) convertView
					.findViewById(R.id.babysleeplog_listviewitem_date);
			holder.textview_comment = (TextView) convertView
					.findViewById(R.id.babysleeplog_listview_item_comment);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Sleeping time is in milliseconds. Example: 5,430,000 ms gives minutes 90, hours 1,
		// minutesTemp 30, secondsTemp 30.
		long sleepingTime = babySleepLogs.get(position).getSleepingtime();

		long minutes = (int) (sleepingTime / 1000 / 60);
		long hours = minutes / 60;
		// Minutes left after removing whole hours, so the row shows "1 hours, 30 minutes" rather
		// than 90 minutes.
		long minutesTemp = (int) ((sleepingTime - hours * 60 * 60 * 1000) / 1000 / 60);
		// Seconds left after whole minutes; computed but not part of the displayed text.
		long secondsTemp = (int) ((sleepingTime - minutes * 60 * 1000) / 1000);
		String hoursStr = String.valueOf(hours);
		String minutesStr = String.valueOf(minutesTemp);
		String secondsStr = String.valueOf(secondsTemp);
		if (hoursStr.length() == 1) {
			hoursStr += ("");
		}
		if (minutesStr.length() == 1) {
			minutesStr += ("");
		}
		if (secondsStr.length() == 1) {
			secondsStr += ("");
		}

		// Medium date with short time, formatted in the device locale.
		holder.textview_timestamp.setText(""
				+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT).format(
						babySleepLogs.get(position).getInserttimestamp()
								.getTime()));
		holder.textview_sleepingtime.setText(""
				+ context.getText(R.string.babysleeplog_sleepingtime_text)
				+ "\n" + hoursStr + " "
				+ context.getText(R.string.babysleeplog_item_hours) + ", "
				+ minutesStr + " "
				+ context.getText(R.string.babysleeplog_item_minutes));
		// An empty comment hides the view so the row takes no space for it; the visibility is set
		// on both branches because recycled rows keep the previous row's state. A null comment
		// would throw here.
		if (babySleepLogs.get(position).getComment().equals("")) {
			holder.textview_comment.setVisibility(View.GONE);
		} else {
			holder.textview_comment.setVisibility(View.VISIBLE);
		}
		holder.textview_comment.setText(babySleepLogs.get(position)
				.getComment());

		return convertView;
	}
}
