package dk.torrodex.android.babymonitor.models;

import java.io.Serializable;

/**
 * What a web view dialog is opened with: title, text, the request id of the opener, whether only
 * an OK button is wanted and the URL of the page. Serializable so that it can be put in the
 * dialog fragment's arguments.
 */
public class DialogWebviewSetting implements Serializable {

    /**
     * A different value makes serialized settings written with this one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String mTitle;
    private final String mText;
    private final int mRequestId;
    private final boolean mShowOkOnly;
    private final String mUrl;

    /**
     * All values are stored as given. A null title, text or URL is not checked.
     */
    public DialogWebviewSetting(String title, String text, int requestId, boolean showOkOnly, String url) {
        mTitle = title;
        mText = text;
        mRequestId = requestId;
        mShowOkOnly = showOkOnly;
        mUrl = url;
    }
}
