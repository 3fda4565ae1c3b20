/*
 * Builds and shows a prompt dialog on the activity with an editable field prefilled with the
 * default value. OK confirms the typed text through PromptClickListener, and Cancel and
 * cancellation cancel the JsPromptResult.
 */
package app.bridge;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.mitavel.family.MainActivity;

public final class PromptDialogTask implements Runnable {
    public final MainActivity activity;
    public final String defaultValue;
    public final String message;
    public final JsPromptResult result;

    public PromptDialogTask(MainActivity activity, String defaultValue, String message, JsPromptResult result) {
        this.activity = activity;
        this.defaultValue = defaultValue;
        this.message = message;
        this.result = result;
    }

    @Override
    public final void run() {
        EditText editText = new EditText(this.activity);
        String str = this.defaultValue;
        // A null default becomes an empty field instead of reaching setText.
        if (str == null) {
            str = "";
        }
        editText.setText(str);
        // Kind 3 and kind 2 both fall to the listeners' default branches, which cancel the result
        // as a JsPromptResult.
        new AlertDialog.Builder(this.activity).setMessage(this.message).setCancelable(false).setView(editText).setPositiveButton("确定", new PromptClickListener(this.result, editText)).setNegativeButton("取消", new JsResultClickListener(this.result, 3)).setOnCancelListener(new JsResultCancelListener(this.result, 2)).show();
    }
}
