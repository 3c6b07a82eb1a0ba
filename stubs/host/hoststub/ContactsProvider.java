/*
 * Stand-in for Android's address book (authority "com.android.contacts"): contacts with their
 * names and custom ringtones in an in-memory SQLite table, served at
 * content://com.android.contacts/contacts and its rows by id.
 */
package hoststub;

import android.provider.ContactsContract;

public class ContactsProvider extends TableProvider {
    public ContactsProvider() {
        super(ContactsContract.AUTHORITY, "contacts", "contacts", "display_name TEXT, custom_ringtone TEXT");
    }
}
