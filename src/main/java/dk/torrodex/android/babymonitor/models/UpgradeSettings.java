package dk.torrodex.android.babymonitor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the upgrade pager, in the order they were added. Each page has a headline, a
 * text, a request id, image and background resources (-1 for none), back, skip and forward
 * button flags and an optional read-more link (title and text); the getters answer for one page
 * position.
 */
public class UpgradeSettings {

    private final List<Page> mPages = new ArrayList<>();

    public void addView(String headline, String text, int requestId, int imageResId, int backgroundResId,
                        boolean showBackButton, boolean showSkipButton, boolean showForwardButton,
                        String readMoreTitle, String readMoreDescription) {
        Page page = new Page();
        page.headline = headline;
        page.text = text;
        page.requestId = requestId;
        page.imageResId = imageResId;
        page.backgroundResId = backgroundResId;
        page.showBackButton = showBackButton;
        page.showSkipButton = showSkipButton;
        page.showForwardButton = showForwardButton;
        page.readMoreTitle = readMoreTitle;
        page.readMoreDescription = readMoreDescription;
        mPages.add(page);
    }

    public int getCount() {
        return mPages.size();
    }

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

    public boolean isShowForwardButton(int position) {
        return mPages.get(position).showForwardButton;
    }

    public String getReadMoreTitle(int position) {
        return mPages.get(position).readMoreTitle;
    }

    public String getReadMoreDescription(int position) {
        return mPages.get(position).readMoreDescription;
    }

    private static class Page {
        String headline;
        String text;
        int requestId;
        int imageResId;
        int backgroundResId;
        boolean showBackButton;
        boolean showSkipButton;
        boolean showForwardButton;
        String readMoreTitle;
        String readMoreDescription;
    }
}
