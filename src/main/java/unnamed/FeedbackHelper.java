/*
 * Shows a confirm dialog and, on OK, opens a mail app addressed to the given address with the
 * subject filled in, started for result with the caller's request code. Cancel only closes the
 * dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.rensavex.ringtonemp3.maker.R;

/**
 * Asks the user for feedback by e-mail. Once they said yes, SettingsHelper records it and the
 * prompts stop.
 */
public class FeedbackHelper {
    /**
     * requestCode is the code the mail app is started with.
     */
    public static void sendFeedback(final Activity activity, final int requestCode, final String address, final String subject) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_SENDTO with a mailto: URI matches only apps that handle mailto,
                        // such as mail clients.
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
                        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
                        // The flag is stored before the mail app is started, so it is set even
                        // when starting fails below.
                        SettingsHelper.setFeedbackSent(activity, true);
                        try {
                            activity.startActivityForResult(mail, requestCode);
                        } catch (Exception e) {
                            // When no app takes the intent, the failure is only logged and the
                            // dialog is already gone.
                            AppLogger.logError(activity, "Feedback: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
