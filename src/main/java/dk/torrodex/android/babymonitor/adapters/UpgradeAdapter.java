/*
 * Supplies the pages of an upgrade pager the same way as the introduction pager, but reads from
 * UpgradeSettings and builds UpgradeFragment pages. Each getItem call builds a fresh fragment for
 * the given position and passes its texts, images and button flags as arguments.
 */
package dk.torrodex.android.babymonitor.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dk.torrodex.android.babymonitor.fragments.UpgradeFragment;
import dk.torrodex.android.babymonitor.models.UpgradeSettings;

public class UpgradeAdapter extends FragmentStatePagerAdapter {

    private UpgradeSettings mUpgradeSettings;


    public UpgradeAdapter(FragmentManager fragmentManager, UpgradeSettings upgradeSettings) {
        super(fragmentManager);

        mUpgradeSettings = upgradeSettings;
    }

    @Override
    public int getCount() {
        // getItem receives positions from zero up to one less than this count, so UpgradeSettings
        // must answer for each of them.
        return mUpgradeSettings.getCount();
    }

    @Override
    public Fragment getItem(int position) {

        Bundle args = new Bundle();
        args.putInt("requestid", mUpgradeSettings.getRequestId(position));
        args.putString("headline", mUpgradeSettings.getHeadline(position));
        args.putString("text", mUpgradeSettings.getText(position));
        args.putInt("imageResId", mUpgradeSettings.getImageResId(position));
        args.putInt("backgroundResId", mUpgradeSettings.getBackgroundResId(position));
        args.putBoolean("showbackbutton", mUpgradeSettings.isShowBackButton(position));
        args.putBoolean("showskipbutton", mUpgradeSettings.isShowSkipButton(position));
        args.putString("readmoreTitle", mUpgradeSettings.getReadMoreTitle(position));
        args.putString("readmoreDescription", mUpgradeSettings.getReadMoreDescription(position));
        // Unlike the introduction pages, these pages get a forward-button flag and no
        // finish-button text.
        args.putBoolean("showforwardbutton", mUpgradeSettings.isShowForwardButton(position));

        UpgradeFragment fragment = new UpgradeFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
