/*
 * Static screen that only shows the donation layout, with no logic or state of its own.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.os.Bundle;

import dk.torrodex.android.babymonitor.R;

public class DonationActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);
    }
}
