/*
 * Settles a pending WebView JavaScript dialog result when a dialog button is clicked, acting by a
 * kind code fixed at construction. A null result makes the click do nothing.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * The kind picks the action: 0 and 2 confirm, 1 cancels, and any other value cancels the
 * result as a JsPromptResult.
 */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsResultClickListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // In these files, WebDialogTask passes 2 for the alert's OK button and 0 and 1 for the
        // confirm dialog's OK and Cancel buttons. PromptDialogTask passes 3 for the prompt's
        // Cancel button.
        switch (this.kind) {
            case 0:
                JsResult jsResult = this.result;
                if (jsResult != null) {
                    jsResult.confirm();
                    return;
                }
                return;
            case 1:
                JsResult jsResult2 = this.result;
                if (jsResult2 != null) {
                    jsResult2.cancel();
                    return;
                }
                return;
            case 2:
                JsResult jsResult3 = this.result;
                if (jsResult3 != null) {
                    jsResult3.confirm();
                    return;
                }
                return;
            default:
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                if (jsPromptResult != null) {
                    jsPromptResult.cancel();
                    return;
                }
                return;
        }
    }
}
