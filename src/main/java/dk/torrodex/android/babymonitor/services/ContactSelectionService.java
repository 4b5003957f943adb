/*
 * Turns the result of a contact-picker activity into lists of PhoneBookItem. Both list methods
 * take the contact id from the last segment of the returned URI. They query the contacts
 * provider's phone or email rows for that contact and copy each row into an item that carries the
 * contact's display name. A result other than RESULT_OK yields an empty list. getType turns a
 * phone type code, as stored by getPhoneNumberList, into a label, and the only state is the
 * Context used to reach the content resolver.
 */
package dk.torrodex.android.babymonitor.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import dk.torrodex.android.babymonitor.models.PhoneBookItem;

import java.util.ArrayList;

public class ContactSelectionService {
	
	private Context mContext;
	private static final String TAG = ContactSelectionService.class.getSimpleName();
	
	public ContactSelectionService(Context context){
		mContext = context;
	}
	
	/**
	 * Fetches the contact phone numbers
	 */
	public ArrayList<PhoneBookItem> getPhoneNumberList(int resultCode, Intent data) {
		ArrayList<PhoneBookItem> list = new ArrayList<PhoneBookItem>();
		if (resultCode == AppCompatActivity.RESULT_OK) {
			
			Uri contactUri = data.getData();
			// The last path segment is used as the contact id that the query below matches against
			// CONTACT_ID.
			String id = contactUri.getLastPathSegment();

			final ContentResolver contentResolver = mContext.getContentResolver();
			final Cursor cursor = contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, null,
					CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id },
					null);
			// moveToFirst is false when the contact has no phone rows, which leaves the list
			// empty. The name and the has-phone flag are read once from the first row because
			// every row belongs to the same contact.
			if (cursor.moveToFirst()) {
				
				String hasPhone = cursor
						.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				
				// The flag is read as text, and only "1" lets the rows be copied.
				if (hasPhone.equalsIgnoreCase("1"))
				{
					// The loop starts on the row that moveToFirst selected and advances once per
					// pass, so each phone row of the contact becomes one item, duplicates
					// included.
					while (!cursor.isAfterLast()) {
						try {
							String number = cursor.getString(cursor
									.getColumnIndex(CommonDataKinds.Phone.NUMBER));
							String typeVal = cursor.getString(cursor
									.getColumnIndex(CommonDataKinds.Phone.TYPE));
							PhoneBookItem item = new PhoneBookItem();
							item.setName(name);				
							item.setContactData(number);
							// TYPE is parsed into the int that getType labels later. A row whose
							// type text is not a number is logged and skipped, and the loop still
							// advances because moveToNext sits outside the try.
							item.setType(Integer.parseInt(typeVal));
							list.add(item);	
						} catch (NumberFormatException nfe){
							Log.e(TAG, "Number format exception", nfe);
						}
						cursor.moveToNext();
					}
				}
			}
			cursor.close();
		} 
		return list;
	}
	
	public ArrayList<PhoneBookItem> getEmailList(int resultCode, Intent data) {
		ArrayList<PhoneBookItem> list = new ArrayList<PhoneBookItem>();
		if (resultCode == AppCompatActivity.RESULT_OK) {
			
			Uri contactUri = data.getData();
			String id = contactUri.getLastPathSegment();

			final ContentResolver contentResolver = mContext.getContentResolver();
			final Cursor cursor = contentResolver.query(CommonDataKinds.Email.CONTENT_URI, null,
					CommonDataKinds.StructuredName.CONTACT_ID + "=?", new String[] { id },
					null);
			// Email rows get no has-phone check: every returned row gives one item, and no type is
			// set on it.
			if (cursor.moveToFirst()) {
				
				String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				
				while (!cursor.isAfterLast()) {
					String email = cursor.getString(cursor
							.getColumnIndex(CommonDataKinds.Email.DATA));
					PhoneBookItem item = new PhoneBookItem();
					item.setName(name);				
					item.setContactData(email);
					list.add(item);	
					
					cursor.moveToNext();
				}
				
			}
			cursor.close();
		} 
		return list;
	}
	
	/**
	 * TYPE_PAGER and TYPE_WORK_PAGER both give "Pager", and any code not listed here falls back to
	 * "Phone".
	 */
	public String getType(int type) {
		switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: return "Home";
		    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: return "Mobile";
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: return "Work";
			case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: return "Callback";
			case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: return "Car";
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: return "Company";
			case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: return "Custom";
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: return "Fax home";
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: return "Fax work";
			case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: return "ISDN";
			case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: return "Main";
			case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: return "MMS";
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX: return "Other fax";
			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER : return "Pager";
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: return "Other";
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: return "Pager";
			case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX: return "Telex";
			case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD: return "TTY TDD";
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: return "Work mobile";
			case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT: return "Assistant";	
		}
		return "Phone";
	}
}
