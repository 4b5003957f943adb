package dk.torrodex.android.babymonitor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the upgrade pager: introduction-style pages (without a finish button) that also
 * have a forward button flag; the getters answer for one page position.
 */
public class UpgradeSettings extends IntroductionSettings {

    /**
     * Parallel to the inherited pages: index i holds the flag of the page at position i.
     */
    private final List<Boolean> mShowForwardButton = new ArrayList<>();

    public void addView(String headline, String text, int requestId, int imageResId, int backgroundResId,
                        boolean showBackButton, boolean showSkipButton, boolean showForwardButton,
                        String readMoreTitle, String readMoreDescription) {
        // Adds the page with a null finish text, then its forward flag, so both lists grow
        // together. Pages must be added only through this overload, or the flags no longer line up
        // with the positions.
        addView(headline, text, requestId, imageResId, backgroundResId, showBackButton, showSkipButton,
                readMoreTitle, readMoreDescription, null);
        mShowForwardButton.add(showForwardButton);
    }

    public boolean isShowForwardButton(int position) {
        // position must be below the number of pages added through this class.
        return mShowForwardButton.get(position);
    }
}
