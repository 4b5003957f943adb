package dk.torrodex.android.babymonitor.models;

/**
 * One phone number of a contact as used by the legacy monitor setup: the contact's name, the
 * number (msisdn) and its ContactsContract phone type.
 */
public class PhoneBookEntryItem {

    private String mName;
    /**
     * Stored as given, with no formatting or check.
     */
    private String mMsisdn;
    /**
     * A ContactsContract phone TYPE code such as mobile or home; 0 until set.
     */
    private int mPhoneNumberType;

    public void setName(String name) {
        mName = name;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public void setMsisdn(String msisdn) {
        mMsisdn = msisdn;
    }

    public int getPhoneNumberType() {
        return mPhoneNumberType;
    }

    public void setPhoneNumberType(int phoneNumberType) {
        mPhoneNumberType = phoneNumberType;
    }
}
