/*
 * Supplies the pages of an introduction pager. The page count comes from IntroductionSettings, and
 * each page is a new IntroductionFragment whose arguments hold that position's headline, text,
 * images, button flags, read-more texts and finish-button label. FragmentStatePagerAdapter may
 * drop off-screen pages and rebuild them later, so everything a page needs travels in its argument
 * Bundle, which is kept with the fragment's saved state.
 */
package dk.torrodex.android.babymonitor.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dk.torrodex.android.babymonitor.fragments.IntroductionFragment;
import dk.torrodex.android.babymonitor.models.IntroductionSettings;

public class IntroductionAdapter extends FragmentStatePagerAdapter {

    private IntroductionSettings mIntroductionSettings;

    public IntroductionAdapter(FragmentManager fragmentManager, IntroductionSettings introductionSettings) {
        super(fragmentManager);

        mIntroductionSettings = introductionSettings;
    }

    @Override
    public int getCount() {
        return mIntroductionSettings.getCount();
    }

    @Override
    public Fragment getItem(int position) {

        Bundle args = new Bundle();
        // The keys are plain string literals, and a page finds a value only under the exact key
        // spelled here.
        args.putInt("requestid", mIntroductionSettings.getRequestId(position));
        args.putString("headline", mIntroductionSettings.getHeadline(position));
        args.putString("text", mIntroductionSettings.getText(position));
        args.putInt("imageResId", mIntroductionSettings.getImageResId(position));
        args.putInt("backgroundResId", mIntroductionSettings.getBackgroundResId(position));
        args.putBoolean("showbackbutton", mIntroductionSettings.isShowBackButton(position));
        args.putBoolean("showskipbutton", mIntroductionSettings.isShowSkipButton(position));
        args.putString("readmoreTitle", mIntroductionSettings.getReadMoreTitle(position));
        args.putString("readmoreDescription", mIntroductionSettings.getReadMoreDescription(position));
        args.putString("finishButtonText", mIntroductionSettings.getFinishButtonText(position));

        IntroductionFragment fragment = new IntroductionFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
