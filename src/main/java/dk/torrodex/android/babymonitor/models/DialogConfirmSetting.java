package dk.torrodex.android.babymonitor.models;

import java.io.Serializable;

/**
 * What a confirm dialog shows: title, message, the id reported back when it closes and whether a
 * cancel button is shown. The button labels are empty, which makes the dialog use its default
 * "OK" and "Cancel". Serializable so that it can be put in the dialog fragment's arguments.
 */
public class DialogConfirmSetting implements Serializable {

    /**
     * A different value makes serialized settings written with this one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String mTitle;
    private final String mText;
    /**
     * Reported back when the dialog closes, so that the opener can tell its dialogs apart.
     */
    private final int mDialogId;
    private final boolean mShowCancelButton;
    /**
     * Final and set by no constructor parameter, so every dialog gets its default button texts.
     */
    private final String mOkButton = "";
    private final String mCancelButton = "";

    public DialogConfirmSetting(String title, String text, int dialogId, boolean showCancelButton) {
        mTitle = title;
        mText = text;
        mDialogId = dialogId;
        mShowCancelButton = showCancelButton;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public int getDialogId() {
        return mDialogId;
    }

    public boolean isShowCancelButton() {
        return mShowCancelButton;
    }

    public String getOkButton() {
        return mOkButton;
    }

    public String getCancelButton() {
        return mCancelButton;
    }
}
