/*
 * Forwards an alert-dialog button click to a MainActivity handler chosen by kind, passing on the
 * dialog and the clicked button index.
 */
package app.bridge;

import android.content.DialogInterface;

import com.mitavel.family.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public DialogClickListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kinds 0 and 1 serve the battery dialog's settings and later buttons. Kind 2 and any
        // other value serve the full-screen dialog's settings and later buttons.
        switch (this.kind) {
            case 0:
                MainActivity.onBatterySettingsClicked(this.activity, dialogInterface, i);
                break;
            case 1:
                MainActivity.onBatteryLaterClicked(this.activity, dialogInterface, i);
                break;
            case 2:
                MainActivity.onFullScreenSettingsClicked(this.activity, dialogInterface, i);
                break;
            default:
                MainActivity.onFullScreenLaterClicked(this.activity, dialogInterface, i);
                break;
        }
    }
}
