/*
 * Builds the save dialog: the name field starts with the given title and the type spinner lists
 * R.array.ringtone_types. Save fills the caller's Message and sends it to that Message's own
 * target before dismissing, so the caller supplies both the Message and the handler that reads it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rensavex.ringtonemp3.maker.R;

/**
 * Asks for the name and type of a file about to be saved. Save answers with obj = the name and
 * arg1 = the type: 0 music, 1 alarm, 2 notification, 3 ringtone.
 */
public class FileNameDialog extends Dialog {
    public FileNameDialog(Context context, Resources resources, CharSequence title, final Message response) {
        super(context);
        setContentView(R.layout.dialog_file_name);
        setTitle(resources.getString(R.string.save_as));
        final EditText name = findViewById(R.id.filename);
        name.setText(title);
        final Spinner type = findViewById(R.id.ringtone_type);
        ArrayAdapter<CharSequence> types = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                resources.getTextArray(R.array.ringtone_types));
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(types);
        // Position 3 is preselected, so pressing Save without touching the spinner answers arg1 =
        // 3.
        type.setSelection(3);
        findViewById(R.id.file_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // obj holds the field's Editable as returned by getText, not a String copy.
                response.obj = name.getText();
                response.arg1 = type.getSelectedItemPosition();
                response.sendToTarget();
                dismiss();
            }
        });
        // Cancel only dismisses; the response Message is sent nowhere else, so a cancel produces
        // no answer at all.
        findViewById(R.id.file_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
