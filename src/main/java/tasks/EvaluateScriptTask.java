/*
 * Answers a WebView PermissionRequest from the runtime permissions already held: each capture
 * resource maps to its Android permission, the held ones are granted and the rest are requested
 * for later.
 */
package tasks;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mitavel.family.MainActivity;

import java.util.ArrayList;

/**
 * Runs on the UI thread, in the style of WebDialogTask. Kind 2, the one AppChromeClient posts,
 * answers the page's camera and microphone request from the permissions the app holds.
 */
public final class EvaluateScriptTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object activity;

    public EvaluateScriptTask(Object target, int kind, Object activity) {
        this.target = target;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // target must be a PermissionRequest and activity a MainActivity, or these casts throw
        // ClassCastException.
        PermissionRequest request = (PermissionRequest) this.target;
        MainActivity mainActivity = (MainActivity) this.activity;
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission;
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permission = "android.permission.RECORD_AUDIO";
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permission = "android.permission.CAMERA";
            } else {
                // Resources other than audio and video capture are never granted.
                continue;
            }
            if (ContextCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            } else {
                // The Android permission name is collected rather than the resource, because that
                // is what requestPermissions takes.
                missing.add(permission);
            }
        }
        // The missing permissions are asked for, so that the page's next request can be granted.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(mainActivity, missing.toArray(new String[0]), 1002);
        }
        // A partial grant is possible: with audio and video requested but only RECORD_AUDIO held,
        // only AUDIO_CAPTURE is granted and CAMERA is requested. When nothing is held, the request
        // is denied.
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }
}
