package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Runtime permissions that the row actions need.
 */
public class PermissionHelper {
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private static final int REQUEST_CONTACTS = 3;

    /**
     * True when the app may read and write contacts; otherwise it asks for them and answers false.
     */
    public static boolean checkPermissions(Activity activity) {
        for (String permission : CONTACTS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(CONTACTS, REQUEST_CONTACTS);
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the system screen where the user lets the app change system settings.
     */
    public static void requestWriteSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
