/*
 * Fills a four-tile grid and reacts to taps on it. getView inflates a fresh tile layout for a
 * position and sets its title, detail text and image. The public mainGridViewOnItemClickListener,
 * which the grid's owner has to attach, switches on the same index constants to start the matching
 * screen or open a link. Every launch casts the context to Activity, so the adapter must be built
 * with an Activity. getUniqueKey supplies the per-install key put into the image link, and
 * showLoadingDialog shows a loading dialog on the first fact tap only.
 */
package dk.torrodex.android.babymonitor.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.activities.AudioMonitorEula;
import dk.torrodex.android.babymonitor.activities.AudioMonitorSetup;
import dk.torrodex.android.babymonitor.activities.BabySleepLogActivity;
import dk.torrodex.android.babymonitor.activities.Main;
import dk.torrodex.android.babymonitor.activities.Webview;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.Reflections;

import java.security.SecureRandom;

public class MainGridviewAdapter extends BaseAdapter {
	/**
	 * getView and the click listener switch on these values, so a tile's position must match in
	 * both.
	 */
	public static final int AUDIO_MONITOR_INDEX = 0;
	public static final int FACT_INDEX = 1;
	public static final int IMAGE_INDEX = 2;
	public static final int EULA_INDEX = 4;
	public static final int BABY_LOG_INDEX = 3;

	private Context context;
	private DbHandler dbHandler;
	/**
	 * Cleared by showLoadingDialog so its dialog appears only once per adapter instance.
	 */
	private boolean firstRun = true;
	

	public MainGridviewAdapter(Context context) {
		this.context = context;
		dbHandler = new DbHandler(this.context);
	}

	public int getCount() {
		// Fixed tile count; the grid asks for positions 0 to 3.
		return 4;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so convertView is not reused and each tile's
		// bitmap is decoded again.
		View v = LayoutInflater.from(context).inflate(
				R.layout.main_gridview_item, null);

		TextView infoText = (TextView) v.findViewById(R.id.gridview_item_text);
		ImageView infoImage = (ImageView) v
				.findViewById(R.id.gridview_item_image);
		TextView infoTextDetails = (TextView) v
				.findViewById(R.id.gridview_item_text_detailed);
		// Each case decodes its drawable and displays it after passing it through
		// createReflections.
		Reflections reflections = new Reflections(context);

		switch (position) {
		case AUDIO_MONITOR_INDEX:
			Bitmap audioMonitorImage = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.buttonmonitor);

			infoText.setText(R.string.main_grid_babymonitor);
			infoTextDetails.setText(R.string.main_grid_babymonitor_details);
			infoImage.setImageBitmap(reflections
					.createReflections(audioMonitorImage));
			break;
		case FACT_INDEX:
			Bitmap factImage = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.buttonbaby);

			infoText.setText(R.string.main_grid_fact);
			infoTextDetails.setText(R.string.main_grid_fact_details);
			infoImage.setImageBitmap(reflections.createReflections(factImage));
			break;
		case IMAGE_INDEX:
			Bitmap pictureImage = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.buttonpicture);

			infoText.setText(R.string.main_grid_images);
			infoTextDetails.setText(R.string.main_grid_images_details);
			infoImage.setImageBitmap(reflections
					.createReflections(pictureImage));
			break;
		case BABY_LOG_INDEX:
			Bitmap logImage = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.buttoneula);

			infoText.setText(R.string.main_grid_baby_log);
			infoTextDetails.setText(R.string.main_grid_baby_log_details);
			infoImage.setImageBitmap(reflections.createReflections(logImage));
			break;
		case EULA_INDEX:
			Bitmap eulaImage = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.buttoninfo);
			infoText.setText(R.string.main_grid_settings);
			infoTextDetails.setText(R.string.main_grid_settings_details);
			infoImage.setImageBitmap(reflections.createReflections(eulaImage));
			break;

		default:
			break;
		}
		return v;
	}

	public AdapterView.OnItemClickListener mainGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Every startActivityForResult here uses AUDIO_MONITOR_INDEX (0) as request code, so
			// results cannot be told apart by code.
			switch (position) {
			case AUDIO_MONITOR_INDEX:
				// Setup opens directly only when the value stored under DbHandler key 4 equals
				// app_eula_key2, ignoring case; otherwise the EULA screen comes first.
				if (dbHandler.getData(4).equalsIgnoreCase(
						context.getString(R.string.app_eula_key2))) {
					Intent iAudioMonitorSetup = new Intent(view.getContext(),
							AudioMonitorSetup.class);
					((Activity) context).startActivityForResult(iAudioMonitorSetup,
							AUDIO_MONITOR_INDEX);
				} else {
					Intent iEula = new Intent(view.getContext(),
							AudioMonitorEula.class);
					((Activity) context).startActivityForResult(iEula,
							AUDIO_MONITOR_INDEX);
				}
				break;
			case FACT_INDEX:
				// The loading dialog is requested before the web view starts.
				showLoadingDialog();
				Intent iFact = new Intent(view.getContext(), Webview.class);
				iFact.putExtra("URL", context.getString(R.string.url_fact));
				((Activity) context).startActivityForResult(iFact,
						AUDIO_MONITOR_INDEX);

				break;
			case IMAGE_INDEX:
				// The #uniquekey# placeholder in the link string is replaced by the stored key,
				// which is created on first use.
				String link = context.getString(
						R.string.url_image_generic_link).replaceAll(
						"#uniquekey#", getUniqueKey());
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				// With no app for ACTION_VIEW the exception is swallowed and the tap does nothing.
				try {
					context.startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No app available to open the link; ignore.
				}
				break;
			case BABY_LOG_INDEX:
				Intent iBabyLog = new Intent(view.getContext(),
						BabySleepLogActivity.class);
				((Activity) context).startActivityForResult(iBabyLog,
						AUDIO_MONITOR_INDEX);
				break;
			case EULA_INDEX:
				Intent iEula = new Intent(view.getContext(),
						AudioMonitorEula.class);

				// Setting MAIN to true is the only difference from the EULA launch in the monitor
				// case.
				iEula.putExtra("MAIN", true);

				((Activity) context).startActivityForResult(iEula,
						AUDIO_MONITOR_INDEX);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns the key stored in slot 6, creating and saving it on first use: four random digits
	 * (each 0 to 8) followed by the current millisecond time.
	 */
	public String getUniqueKey() {
		DbHandler dbHandler = new DbHandler(context);
		// An empty string, the given default, means no key has been created yet.
		String data = dbHandler.getData(DbHandler.AUDIOMONITOR_UNIQUEKEY, "");

		if (data.equalsIgnoreCase("")) {
			SecureRandom rn = new SecureRandom();
			// Example: digits 3, 0, 7, 1 and a clock of 123 ms give 3071123.
			for (int i = 0; i <= 3; i++) {
				int number = rn.nextInt(9);
				data += number;
			}
			data += System.currentTimeMillis();
			// Saving it makes later calls, and so every image link, return the same key.
			dbHandler.addData(DbHandler.AUDIOMONITOR_UNIQUEKEY, data);
			return data;
		} else {
			return data;
		}
	}
	
	public void showLoadingDialog() {
		// The context must be an Activity; the dialog id Main.LOADING_ACTIVITY is passed to its
		// showDialog.
		if (firstRun) {
			((Activity) context).showDialog(Main.LOADING_ACTIVITY);
			firstRun = false;
		}
	}
}
