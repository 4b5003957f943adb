/*
 * Base fragment that applies fonts from the app's assets across a view tree by walking it
 * recursively and giving every TextView the regular typeface.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
	private static final String TAG = BaseFragment.class.getSimpleName();

	public Typeface mFontRegular;
	public Typeface mFontBold;

	/**
	 * @param context
	 * @param v       set all font faces.
	 */
	public void overrideFonts(final Context context, final View v)
	{
		try {
			// Both typefaces are reloaded from assets on every recursive call, and only the
			// regular one is applied by this method.
			mFontRegular = Typeface.createFromAsset(context.getAssets(), "fonts/regular.ttf");
			mFontBold = Typeface.createFromAsset(context.getAssets(), "fonts/bold.ttf");

			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;

				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(mFontRegular);
			}
		} catch (Exception e) {
			// Each call catches its own failure, so an error inside one child's subtree is logged
			// while its siblings are still processed.
			Log.e(TAG, "Could not change font", e);
		}
	}
}
