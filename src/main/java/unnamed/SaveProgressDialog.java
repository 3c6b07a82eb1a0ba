package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The editors' load and save progress, in a ProgressDialog style: STYLE_HORIZONTAL is a bar from 0
 * to 100, STYLE_SPINNER a spinner.
 */
public class SaveProgressDialog extends ProgressDialog {
    public SaveProgressDialog(Context context, String title, String message, int style) {
        super(context);
        setTitle(title);
        setMessage(message);
        setProgressStyle(style);
        setMax(100);
    }
}
