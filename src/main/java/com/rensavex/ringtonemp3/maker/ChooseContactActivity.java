/*
 * Queries the contacts sorted by display name and shows them in a list. A tap writes the launching
 * intent's data URI, as a string, into that contact's custom ringtone column. It then shows the
 * contact's name in a toast, returns RESULT_OK and closes. With no cursor or no rows, only the
 * empty view is shown.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Lists the contacts by name. The one picked gets the intent's sound URI as its ringtone.
 */
public class ChooseContactActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        setTitle(R.string.choose_contact_title);
        // Only the row id and the display name are fetched; the adapter takes _ID as the row id
        // that onItemClick receives.
        Cursor contacts = getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME);
        // Returning here leaves the list with no adapter, so there is nothing to tap.
        if (contacts == null || contacts.getCount() == 0) {
            findViewById(R.id.contact_empty).setVisibility(View.VISIBLE);
            return;
        }
        ListView list = findViewById(R.id.contact_list);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, contacts,
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor, already moved to the tapped row, so the name
                // is read from that row.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                assignRingtone(id, c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)));
            }
        });
    }

    private void assignRingtone(long contactId, String name) {
        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, String.valueOf(getIntent().getData()));
        // Appending the id to the contacts URI targets exactly one contact, so no selection is
        // needed.
        getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), values, null, null);
        Toast.makeText(this, getString(R.string.contact_ringtone_set, name), Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller that a contact was chosen.
        setResult(RESULT_OK);
        finish();
    }
}
