package dk.torrodex.android.babymonitor.models;

import java.io.Serializable;

/**
 * One piece of contact data picked from the phone book: the contact's display name, the data
 * itself (a phone number or an email address) and, for phone numbers, the ContactsContract phone
 * TYPE code. Serializable so that a list of them can be put in fragment arguments.
 */
public class PhoneBookItem implements Serializable {

    /**
     * A different value makes serialized items written with this one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mContactData;
    /**
     * Meaningful only for phone numbers. For an email address it is whatever was set, 0 by
     * default.
     */
    private int mType;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getContactData() {
        return mContactData;
    }

    public void setContactData(String contactData) {
        mContactData = contactData;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
