package unnamed;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * One audio file as the editors' library and the hidden-item store keep it. The four flags are 1
 * when the file is of that kind, 0 otherwise.
 */
public class AudioItem {
    private final int id;
    private final String path;
    private final String title;
    private final String artist;
    private final String album;
    private final int ringtone;
    private final int alarm;
    private final int notification;
    private final int music;
    private final int external;

    public AudioItem(int id, String path, String title, String artist, String album, int ringtone,
                     int alarm, int notification, int music, int external) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.ringtone = ringtone;
        this.alarm = alarm;
        this.notification = notification;
        this.music = music;
        this.external = external;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getRingtoneFlag() {
        return ringtone;
    }

    public int getAlarmFlag() {
        return alarm;
    }

    public int getNotificationFlag() {
        return notification;
    }

    public int getMusicFlag() {
        return music;
    }

    public int getExternal() {
        return external;
    }

    /**
     * The media store table the item belongs to: external when the last constructor argument is 1.
     */
    public Uri getContentUri() {
        return external == 1 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
    }
}
