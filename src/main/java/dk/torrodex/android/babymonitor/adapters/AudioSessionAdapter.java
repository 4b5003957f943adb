/*
 * Lists AudioSession records in a RecyclerView, each row showing the start as a date-time, the
 * length in hours and minutes, and an optional comment. Swiping a row away reports the session to
 * OnAudioSessionInterface and then drops it from the list; tapping a row reports it as a click.
 * The nested ItemViewHolder is non-static, so it reads the listener and the list straight from the
 * adapter.
 */
package dk.torrodex.android.babymonitor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.service.ItemTouchHelperAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AudioSessionAdapter extends RecyclerView.Adapter<AudioSessionAdapter.ItemViewHolder> implements
        ItemTouchHelperAdapter {

    private static final String TAG = AudioSessionAdapter.class.getSimpleName();

    private DateFormat mFormatter;

    private List<AudioSession> mItems;
    private OnAudioSessionInterface mInterface;

    public AudioSessionAdapter(List<AudioSession> items, OnAudioSessionInterface onAudioSessionInterface) {
        mItems = items;
        mInterface = onAudioSessionInterface;
        mFormatter = DateFormat.getDateTimeInstance();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio_session, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {


        AudioSession itemValue = mItems.get(position);
        // The duration is end minus start in milliseconds, and integer division drops remainders;
        // example: 3,725,000 ms gives 3,725 s, which is 62 min with 5 s left, which is 1 h with 2
        // min left.
        long durationMs = itemValue.getEndTime() - itemValue.getStartTime();

        long durationSecondsLong = durationMs / 1000;

        long durationMinutesLong = durationSecondsLong / 60;
        int seconds = (int) (durationSecondsLong - (durationMinutesLong * 60));

        long durationHoursLong = durationMinutesLong / 60;
        int minutes = (int) (durationMinutesLong - (durationHoursLong * 60));
        int hours = (int) (durationHoursLong);

        String sHours = hours + "";
        String sMinutes = minutes + "";
        String sSeconds = seconds + "";

        String onlyOneDigitHours = "";
        String onlyOneDigitMinutes = "";
        String onlyOneDigitSeconds = "";

        if (sHours.length() == 1) {
            onlyOneDigitHours += sHours;
        } else {
            onlyOneDigitHours = sHours;
        }

        if (sMinutes.length() == 1) {
            onlyOneDigitMinutes += sMinutes;
        } else {
            onlyOneDigitMinutes = sMinutes;
        }

        if (sSeconds.length() == 1) {
            onlyOneDigitSeconds += sSeconds;
        } else {
            onlyOneDigitSeconds = sSeconds;
        }

        Date resultdate = new Date(mItems.get(position).getStartTime());
        String date = mFormatter.format(resultdate);

        holder.dateTime.setText(date);
        // The labels come from string resources through the row's own Context, giving text such as
        // "1 <hours label> 2 <minutes label>"; seconds are not shown.
        holder.hours.setText(onlyOneDigitHours + " " + holder.hours.getContext().getString(R.string.audiosessionadapter_hours) + " " + onlyOneDigitMinutes + " " + holder.hours.getContext().getString(R.string.audiosessionadapter_minutes));

        // A null or empty comment hides the view with GONE so it takes no space; the else branch
        // matters because recycled rows may still show an earlier session's comment.
        if (mItems.get(position).getComment() != null && !mItems.get(position).getComment().equals("")) {
            holder.comment.setText(mItems.get(position).getComment());
            holder.comment.setVisibility(View.VISIBLE);
        } else {
            //hide the comment textview, as there is no comment to be shown
            holder.comment.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses drag reordering.
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        // Unlike AudioEventAdapter, this calls the listener before the removal, while the session
        // is still in the list.
        if (mInterface != null) {
            mInterface.OnAudioSessionDelete(mItems.get(position));
        }

        mItems.remove(position);
        // notifyItemRemoved runs after the list has shrunk, which keeps the reported count in
        // step.
        notifyItemRemoved(position);
    }

    //ITEM VIEW HOLDER
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView hours;
        public final TextView dateTime;
        public final TextView comment;

        public ItemViewHolder(View view) {
            super(view);

            dateTime = view.findViewById(R.id.datetime);
            hours = view.findViewById(R.id.hours);
            comment = view.findViewById(R.id.comment);

            // The listener is set once per created holder and looks up the session when tapped, so
            // it follows whichever row the holder is currently bound to.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while the row is being removed or
                    // rebound; such a tap is ignored.
                    if (mInterface != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mInterface.onAudioSessionClick(mItems.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public interface OnAudioSessionInterface {
        void OnAudioSessionDelete(AudioSession audioSession);
        void onAudioSessionClick(AudioSession audioSession);
    }
}
