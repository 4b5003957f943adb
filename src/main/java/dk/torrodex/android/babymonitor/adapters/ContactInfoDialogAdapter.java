/*
 * Supplies a list-style view with one row per PhoneBookItem, showing the contact data and a type
 * label produced by ContactSelectionService. Rows are recycled, and a ViewHolder stored in the
 * view's tag keeps the two TextViews so later binds skip findViewById.
 */
package dk.torrodex.android.babymonitor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.PhoneBookItem;
import dk.torrodex.android.babymonitor.services.ContactSelectionService;

import java.util.List;

public class ContactInfoDialogAdapter extends BaseAdapter {

    private List<PhoneBookItem> mPhoneBookItems;
    private LayoutInflater mLayoutInflater;
    private ContactSelectionService mContactSelectionService;

    public ContactInfoDialogAdapter(Context context, List<PhoneBookItem> phoneBookItems) {
        this.mPhoneBookItems = phoneBookItems;
        mLayoutInflater = LayoutInflater.from(context);
        mContactSelectionService = new ContactSelectionService(context);
    }

    @Override
    public int getCount() {
        return mPhoneBookItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the contact's name rather than the PhoneBookItem itself, so callers of getItem
        // receive that value.
        return mPhoneBookItems.get(position).getName();
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_contact_data, parent, false);

        }
        // A freshly inflated view has no tag yet, so the null check below builds the holder once
        // per view.
        viewHolder = (ViewHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.contactDataTextView = convertView.findViewById(R.id.itemContactData);
            viewHolder.contactTypeTextView = convertView.findViewById(R.id.itemContactType);
            convertView.setTag(viewHolder);
            // The contact data is also stored under a separate keyed tag, which is set only when
            // the holder is first created.
            convertView.setTag(R.id.tag_contact_data, mPhoneBookItems.get(position).getContactData());
        }

        viewHolder.contactDataTextView.setText(mPhoneBookItems.get(position).getContactData());
        // getType turns the stored type into the label text shown beside the data.
        viewHolder.contactTypeTextView.setText(mContactSelectionService.getType(mPhoneBookItems.get(position).getType()));

        return convertView;
    }

    public static class ViewHolder {
        TextView contactDataTextView;
        TextView contactTypeTextView;
    }
}
