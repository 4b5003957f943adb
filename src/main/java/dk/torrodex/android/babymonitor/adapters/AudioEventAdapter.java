/*
 * Lists AudioEvent records in a RecyclerView, one row per event showing its time as a date-time
 * string, and supports swipe removal through ItemTouchHelperAdapter. A dismissed row is removed
 * from the list, the listener receives the removed event together with the events left, and then
 * the RecyclerView is told about the removal.
 */
package dk.torrodex.android.babymonitor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.AudioEvent;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.service.ItemTouchHelperAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AudioEventAdapter extends RecyclerView.Adapter<AudioEventAdapter.ItemViewHolder> implements
        ItemTouchHelperAdapter {

    private static final String TAG = AudioEventAdapter.class.getSimpleName();

    private DateFormat mFormatter;

    private List<AudioEvent> mItems;
    private OnAudioEventInterface mOnAudioEventInterface;


    public AudioEventAdapter(AudioSession audioSession, List<AudioEvent> items, OnAudioEventInterface onAudioEventInterface) {
        mItems = items;
        mOnAudioEventInterface = onAudioEventInterface;
        // getDateTimeInstance uses the default locale's style; it is built once and reused for
        // every row.
        mFormatter = DateFormat.getDateTimeInstance();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio_event, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        // getEventTime is treated as milliseconds since the epoch, which is what the Date
        // constructor expects.
        Date resultdate = new Date(mItems.get(position).getEventTime());
        String date = mFormatter.format(resultdate);

        holder.dateTime.setText(date);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses drag reordering.
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        AudioEvent item = mItems.get(position);
        // The item is removed before the callback, so itemsLeft no longer holds the dismissed
        // event; notifyItemRemoved comes last, after the list has shrunk, so the adapter count
        // matches the removal animation.
        mItems.remove(position);

        if (mOnAudioEventInterface != null) {
            mOnAudioEventInterface.OnAudioEventDelete(item, mItems);
        }

        notifyItemRemoved(position);
    }

    //ITEM VIEW HOLDER
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView hours;
        public final TextView dateTime;

        public ItemViewHolder(View view) {
            super(view);

            hours = view.findViewById(R.id.hours);
            dateTime = view.findViewById(R.id.date);
        }
    }

    public interface OnAudioEventInterface {
        void OnAudioEventDelete(AudioEvent audioEvent, List<AudioEvent> itemsLeft);
    }
}
