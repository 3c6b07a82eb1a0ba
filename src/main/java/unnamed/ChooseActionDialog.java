package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

import com.rensavex.ringtonemp3.maker.R;

/**
 * After a ringtone is saved: make it the default, give it to a contact, or just close. Answers with
 * arg1 = the id of the button pressed.
 */
public class ChooseActionDialog extends Dialog {
    public ChooseActionDialog(Context context, final Message response) {
        super(context);
        setContentView(R.layout.dialog_choose_action);
        setTitle(R.string.after_save);
        View.OnClickListener answer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                response.arg1 = v.getId();
                response.sendToTarget();
                dismiss();
            }
        };
        findViewById(R.id.button_make_default).setOnClickListener(answer);
        findViewById(R.id.button_choose_contact).setOnClickListener(answer);
        findViewById(R.id.button_do_nothing).setOnClickListener(answer);
    }
}
