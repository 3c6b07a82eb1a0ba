package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The editors' load and save progress. Style 1 is a bar from 0 to 100, style 0 a spinner.
 */
public class SaveProgressDialog extends ProgressDialog {
    public SaveProgressDialog(Context context, String title, String message, int style) {
        super(context);
        setTitle(title);
        setMessage(message);
        setProgressStyle(style == 1 ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
        setMax(100);
    }
}
