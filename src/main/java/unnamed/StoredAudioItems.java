/*
 * Loads the stored list once, in the constructor, from the "items" key of a private preferences
 * file named by the subclass. Each addItem appends to that in-memory list and then rewrites the
 * whole key from it. Both public methods lock on the instance, so calls to one store take turns.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of AudioItems kept across runs as JSON in SharedPreferences. AudioLibrary and
 * HiddenAudioStore are two such lists. getItems hands out the same list every time, so an item's
 * index in it stays its identity.
 */
abstract class StoredAudioItems {
    private final SharedPreferences prefs;
    private final List<AudioItem> items = new ArrayList<>();
    final Context appContext;

    StoredAudioItems(Context context, String name) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // A missing key reads as an empty array, so a first run starts with no items. If an
            // entry is malformed, the entries before it stay loaded and the ones after it are
            // skipped once the error is logged.
            JSONArray array = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new AudioItem(o.getInt("id"), o.getString("path"), o.getString("title"),
                        o.getString("artist"), o.getString("album"), o.getInt("ringtone"), o.getInt("alarm"),
                        o.getInt("notification"), o.getInt("music"), o.getInt("external")));
            }
        } catch (JSONException e) {
            AppLogger.logError(appContext, "StoredAudioItems: " + e.getMessage());
        }
    }

    public synchronized List<AudioItem> getItems() {
        return items;
    }

    public synchronized void addItem(AudioItem item) {
        items.add(item);
        // The JSON is rebuilt from every item rather than appended to, so the stored array follows
        // the same list order that indices depend on.
        JSONArray array = new JSONArray();
        try {
            for (AudioItem i : items) {
                array.put(new JSONObject().put("id", i.getId()).put("path", i.getPath()).put("title", i.getTitle())
                        .put("artist", i.getArtist()).put("album", i.getAlbum()).put("ringtone", i.getRingtoneFlag())
                        .put("alarm", i.getAlarmFlag()).put("notification", i.getNotificationFlag())
                        .put("music", i.getMusicFlag()).put("external", i.getExternal()));
            }
        } catch (JSONException e) {
            AppLogger.logError(appContext, "StoredAudioItems: " + e.getMessage());
            return;
        }
        // apply writes in the background, but the in-memory list already holds the new item, so
        // getItems returns it at once.
        prefs.edit().putString("items", array.toString()).apply();
    }
}
