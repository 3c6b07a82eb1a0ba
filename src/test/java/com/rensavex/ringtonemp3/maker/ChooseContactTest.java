/*
 * Tests choosing a contact for a sound in three places: from a row's menu in ControlActivity, from
 * the action dialog shown after saving in the ringtone editor, and in the chooser's empty state.
 * The first test also checks what picking a contact writes to the contacts and media providers.
 */
package com.rensavex.ringtonemp3.maker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;

import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hoststub.Host;
import unnamed.ChooseActionDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseContactTest extends HostTestBase {
    @Test
    public void contactEntryGivesTheRowToTheChosenContact() throws Exception {
        listed("Tone.mp3", 2, "Tone");
        Host.addContact(app, "Bob");
        Host.addContact(app, "Ann");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ControlActivity activity = startApp();
        openMenu(list(activity), 0).findViewById(R.id.dialog_contact).performClick();
        Intent intent = nextStarted(activity);
        assertEquals(ChooseContactActivity.class.getName(), intent.getComponent().getClassName());
        // Row 0 is the first store entry, so the chooser gets external audio media URI 1.
        assertEquals("content://media/external/audio/media/1", intent.getData().toString());

        Activity chooser = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        ListView contacts = chooser.findViewById(R.id.contact_list);
        assertEquals(2, contacts.getCount());
        // Ann was added after Bob, yet position 1 is Bob, so the chooser lists contacts sorted by
        // name.
        contacts.performItemClick(null, 1, contacts.getItemIdAtPosition(1));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("Ringtone set for Bob", ShadowToast.getTextOfLatestToast());
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, "display_name='Bob'", null, null)) {
            c.moveToFirst();
            // Bob's custom ringtone is now the row's media URI.
            assertEquals("content://media/external/audio/media/1", c.getString(0));
        }
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            // Choosing a contact also marks the sound as a ringtone in the media store.
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void chooserAfterARingtoneSaveOpensItForTheNewSound() throws Exception {
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, audio("Song.mp3", 5));
        save(editor, "Tone", 3);
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ChooseActionDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        // Idling the main looper runs the work the click posted, so the chooser has been started
        // before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted(editor);
        assertEquals(ChooseContactActivity.class.getName(), intent.getComponent().getClassName());
        // The saved ringtone is the first internal audio row.
        assertEquals("content://media/internal/audio/media/1", intent.getData().toString());
    }

    @Test
    public void withoutContactsItSaysSo() {
        Activity chooser = Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent(Intent.ACTION_EDIT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)).setup().get();
        // The intent's data is the whole external audio table and there are no contacts, so only
        // the empty view is checked.
        assertEquals(android.view.View.VISIBLE, chooser.findViewById(R.id.contact_empty).getVisibility());
    }
}
