package dk.torrodex.android.babymonitor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the introduction tour, in the order they were added. Each page has a headline, a
 * text, a request id, image and background resources (-1 for none), back and skip button flags,
 * an optional read-more link (title and text) and an optional finish button text; the getters
 * answer for one page position.
 */
public class IntroductionSettings {

    private final List<Page> mPages = new ArrayList<>();

    /**
     * Pages keep the order of the calls; the first call is position 0. Resource ids of -1 mean no
     * image or background. Null texts are stored as given.
     */
    public void addView(String headline, String text, int requestId, int imageResId, int backgroundResId,
                        boolean showBackButton, boolean showSkipButton, String readMoreTitle,
                        String readMoreDescription, String finishButtonText) {
        Page page = new Page();
        page.headline = headline;
        page.text = text;
        page.requestId = requestId;
        page.imageResId = imageResId;
        page.backgroundResId = backgroundResId;
        page.showBackButton = showBackButton;
        page.showSkipButton = showSkipButton;
        page.readMoreTitle = readMoreTitle;
        page.readMoreDescription = readMoreDescription;
        page.finishButtonText = finishButtonText;
        mPages.add(page);
    }

    public int getCount() {
        return mPages.size();
    }

    /**
     * position must be from 0 to getCount() - 1, or List.get throws IndexOutOfBoundsException. The
     * same holds for every getter.
     */
    public int getRequestId(int position) {
        return mPages.get(position).requestId;
    }

    public String getHeadline(int position) {
        return mPages.get(position).headline;
    }

    public String getText(int position) {
        return mPages.get(position).text;
    }

    public int getImageResId(int position) {
        return mPages.get(position).imageResId;
    }

    public int getBackgroundResId(int position) {
        return mPages.get(position).backgroundResId;
    }

    public boolean isShowBackButton(int position) {
        return mPages.get(position).showBackButton;
    }

    public boolean isShowSkipButton(int position) {
        return mPages.get(position).showSkipButton;
    }

    public String getReadMoreTitle(int position) {
        return mPages.get(position).readMoreTitle;
    }

    public String getReadMoreDescription(int position) {
        return mPages.get(position).readMoreDescription;
    }

    /**
     * Null for pages added through UpgradeSettings, which pass no finish text.
     */
    public String getFinishButtonText(int position) {
        return mPages.get(position).finishButtonText;
    }

    /**
     * One page's values, read by position in mPages.
     */
    private static class Page {
        String headline;
        String text;
        int requestId;
        int imageResId;
        int backgroundResId;
        boolean showBackButton;
        boolean showSkipButton;
        String readMoreTitle;
        String readMoreDescription;
        String finishButtonText;
    }
}
