/*
 * Builds a home-screen widget with four buttons and turns their taps into app screens. onUpdate
 * gives every placed instance of the widget a layout in which each button fires a broadcast back
 * to this same class, carrying one of the four action strings. onReceive matches that action,
 * starts the matching activity and logs an analytics event. Broadcasts with any other action go to
 * the base provider, which is how the system's update broadcast reaches onUpdate. getUniqueKey
 * keeps a per-install key in DbHandler and creates it on first use.
 */
package dk.torrodex.android.babymonitor.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.activities.AudioSessionListActivity;
import dk.torrodex.android.babymonitor.activities.Splash;
import dk.torrodex.android.babymonitor.activities.WebviewActivity;
import dk.torrodex.android.babymonitor.utils.Utils;

import java.security.SecureRandom;

/**
 * Implementation of App Widget functionality.
 */
public class ShortcutWidget extends AppWidgetProvider {
    private static final String TAG = ShortcutWidget.class.getSimpleName();
    /**
     * onUpdate stamps these strings on the button intents and onReceive compares against the same
     * fields, so a value can change as long as both sides keep using the field.
     */
    public static String ACTION_WIDGET_BABYALARM = "ActionReceiverRefresh";
    public static String ACTION_WIDGET_LOG = "ActionReceiverSettings";
    public static String ACTION_WIDGET_IMAGES = "ActionReceiverImages";
    public static String ACTION_WIDGET_TIPS = "ActionReceiverBabyTips";
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Get all ids
        ComponentName thisWidget = new ComponentName(context,
                ShortcutWidget.class);
        // Asks the manager for every instance of this provider rather than relying on appWidgetIds
        // alone, so all placed widgets get fresh click handlers on each update.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            Log.e(TAG, "onUpdate: " + widgetId);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.shortcutwidget);

            Intent intentAlarm = new Intent(context, ShortcutWidget.class);
            intentAlarm.setAction(ACTION_WIDGET_BABYALARM);
            intentAlarm.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // All four PendingIntents share request code 0 but stay separate, because their
            // intents carry different actions and so are not equal to the system;
            // FLAG_UPDATE_CURRENT only replaces the extras of an existing match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_alarm, pendingIntent);

            Intent intentImages = new Intent(context, ShortcutWidget.class);
            intentImages.setAction(ACTION_WIDGET_IMAGES);
            intentImages.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent pendingIntentImage = PendingIntent.getBroadcast(context,
                    0, intentImages, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_images, pendingIntentImage);

            Intent intentLog = new Intent(context, ShortcutWidget.class);
            intentLog.setAction(ACTION_WIDGET_LOG);
            intentLog.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent pendingIntentLog = PendingIntent.getBroadcast(context,
                    0, intentLog, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_log, pendingIntentLog);

            Intent intentTips = new Intent(context, ShortcutWidget.class);
            intentTips.setAction(ACTION_WIDGET_TIPS);
            intentTips.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent pendingIntentTips = PendingIntent.getBroadcast(context,
                    0, intentTips, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_babytips, pendingIntentTips);

            // Pushes the finished layout, with its four click handlers, to this one widget
            // instance.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){

        Analytics analytics = new AnalyticsImpl();
        // Analytics is set up on every broadcast, including the ones that fall through to the base
        // class and log no event.
        analytics.init(context, context.getString(R.string.analytics_id));

        if (intent.getAction().equals(ACTION_WIDGET_BABYALARM)) {
            Log.e("onReceive" , ACTION_WIDGET_BABYALARM);
            Intent startMonitoringservice = new Intent(context, Splash.class);
            startMonitoringservice.putExtra("BUNDLE_AUTOMATIC_START", true);
            // A broadcast receiver has no activity task of its own, so each launch from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            startMonitoringservice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startMonitoringservice);
            analytics.logEvent(context, "Shortcutwidget start monitoring");
        } else if (intent.getAction().equals(ACTION_WIDGET_LOG)) {
            Intent audioSessionActivity = new Intent(context, AudioSessionListActivity.class);
            audioSessionActivity.putExtra("BUNDLE_ADD_SESSION", true);
            audioSessionActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(audioSessionActivity);
            analytics.logEvent(context, "Shortcutwidget open log");
        } else if (intent.getAction().equals(ACTION_WIDGET_IMAGES)) {
            Intent web = new Intent(context, WebviewActivity.class);
            // Builds the images URL by replacing every #uniquekey# placeholder in the string
            // resource with the key returned by Utils.
            web.putExtra("URL", context.getString(R.string.url_image_generic_link).replaceAll("#uniquekey#", Utils.getUniqueKey(context)));
            web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
            analytics.logEvent(context, "Shortcutwidget open images");
        } else if (intent.getAction().equals(ACTION_WIDGET_TIPS)) {
            Intent web = new Intent(context, WebviewActivity.class);
            web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.putExtra("URL", context.getString(R.string.url_fact));
            context.startActivity(web);
            analytics.logEvent(context, "Shortcutwidget open tips");
        } else {
            Log.e(TAG, "onReceive");
            // Any other action, such as the system's widget update broadcast, goes to
            // AppWidgetProvider, which dispatches it to onUpdate and the other callbacks.
            super.onReceive(context, intent);
        }
    }
    /**
     * Returns the stored key, or on the first call creates and stores one. The new key is four
     * random digits from nextInt(9), each 0 to 8, followed by the current time in milliseconds.
     * For example, digits 3, 0, 7, 1 and a time of 1234567890123 give "30711234567890123". Later
     * calls read the same value back.
     */
    public String getUniqueKey(Context context) {
        DbHandler dbHandler = new DbHandler(context);
        String uniqueKey = dbHandler.getData(DbHandler.AUDIOMONITOR_UNIQUEKEY, "");

        if (uniqueKey.equalsIgnoreCase("")) {
            SecureRandom rand = new SecureRandom();

            for (int i = 0; i <= 3; i++) {
                uniqueKey += rand.nextInt(9);
            }
            uniqueKey += System.currentTimeMillis();
            dbHandler.addData(DbHandler.AUDIOMONITOR_UNIQUEKEY, uniqueKey);
        }
        return uniqueKey;
    }
}
