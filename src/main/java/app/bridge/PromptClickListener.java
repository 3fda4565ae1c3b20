/*
 * OK-button handler for the prompt dialog: it confirms the JsPromptResult with the EditText's
 * text, read when the button is clicked.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public PromptClickListener(JsPromptResult jsPromptResult, EditText editText) {
        this.result = jsPromptResult;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        JsPromptResult jsPromptResult = this.result;
        // A null result is skipped, so the input field is not read.
        if (jsPromptResult != null) {
            jsPromptResult.confirm(this.input.getText().toString());
        }
    }
}
