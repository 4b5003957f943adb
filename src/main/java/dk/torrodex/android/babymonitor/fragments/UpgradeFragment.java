package dk.torrodex.android.babymonitor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.torrodex.android.babymonitor.R;

/**
 * One page of the upgrade pager: shows a headline, a description, an optional image and
 * background, and back/next buttons that report the page's request id to the hosting activity
 * through {@link UpgradeFragmentListener}. The page is configured by the arguments that
 * UpgradeAdapter sets.
 */
public class UpgradeFragment extends Fragment {

    // Argument keys, as written by UpgradeAdapter.
    private static final String ARG_REQUEST_ID = "requestid";
    private static final String ARG_HEADLINE = "headline";
    private static final String ARG_TEXT = "text";
    private static final String ARG_IMAGE_RES_ID = "imageResId";
    private static final String ARG_BACKGROUND_RES_ID = "backgroundResId";
    private static final String ARG_SHOW_BACK_BUTTON = "showbackbutton";
    private static final String ARG_SHOW_FORWARD_BUTTON = "showforwardbutton";

    private UpgradeFragmentListener mListener;
    /**
     * Keeps -1 until onCreateView reads the request id from the arguments.
     */
    private int mRequestId = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener is allowed; the buttons then do nothing.
        if (context instanceof UpgradeFragmentListener) {
            mListener = (UpgradeFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

        Bundle arguments = getArguments();
        if (arguments == null) {
            // Without arguments every value below falls back to its default: request id -1, no
            // text, no image, no background, and both buttons hidden.
            arguments = new Bundle();
        }

        // Kept in a field so that the click listeners report this page's id.
        mRequestId = arguments.getInt(ARG_REQUEST_ID, -1);

        TextView headlineTextView = (TextView) view.findViewById(R.id.upgradeFragmentHeadline);
        TextView textTextView = (TextView) view.findViewById(R.id.upgradeFragmentText);
        // A missing headline or text is null, which leaves the view empty.
        headlineTextView.setText(arguments.getString(ARG_HEADLINE));
        textTextView.setText(arguments.getString(ARG_TEXT));

        // -1 means no background; the layout keeps its default background.
        int backgroundResId = arguments.getInt(ARG_BACKGROUND_RES_ID, -1);
        if (backgroundResId != -1) {
            view.findViewById(R.id.upgradeFragmentContainer).setBackgroundResource(backgroundResId);
        }

        // -1 means no image; the image view is hidden.
        ImageView imageView = (ImageView) view.findViewById(R.id.upgradeFragmentImage);
        int imageResId = arguments.getInt(ARG_IMAGE_RES_ID, -1);
        if (imageResId != -1) {
            imageView.setImageResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        Button nextButton = (Button) view.findViewById(R.id.upgradeFragmentNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Checked on each click, because mListener is cleared on detach.
                    mListener.onUpgradeFragmentNext(mRequestId);
                }
            }
        });
        // A missing flag reads as false, so the button shows only when the arguments ask for it.
        nextButton.setVisibility(arguments.getBoolean(ARG_SHOW_FORWARD_BUTTON) ? View.VISIBLE : View.GONE);

        Button backButton = (Button) view.findViewById(R.id.upgradeFragmentBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUpgradeFragmentPrevious(mRequestId);
                }
            }
        });
        // Hidden as well unless the arguments set the flag.
        backButton.setVisibility(arguments.getBoolean(ARG_SHOW_BACK_BUTTON) ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Listener for the upgrade pages; both calls pass the request id of the page that was shown.
     */
    public interface UpgradeFragmentListener {
        /**
         * Receives -1 when the arguments carried no request id.
         */
        void onUpgradeFragmentNext(int upgradefragmentStep);

        void onUpgradeFragmentPrevious(int upgradefragmentStep);
    }
}
