/*
 * Shares an intent to the com.tencent.mm package, trying three launches in order and telling the
 * page through JavaScript when all of them fail. Kind 0 shares text, first through
 * SelectConversationUI, then through the package, then through a chooser. Any other kind shares an
 * image the same way, starting with ShareImgUI. Each attempt works on a copy of the intent, so a
 * class or package set in one attempt does not carry over to the next, and the chooser gets the
 * untouched original.
 */
package app.bridge;

import android.content.Intent;

import com.mitavel.family.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ShareRunnable implements Runnable {
    public final GuardBridge bridge;
    public final int kind;
    public final Intent wechatIntent;

    public ShareRunnable(Intent intent, GuardBridge guardBridge, int kind) {
        this.kind = kind;
        this.wechatIntent = intent;
        this.bridge = guardBridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean started;
        switch (this.kind) {
            case 0:
                Intent intent = this.wechatIntent;
                GuardBridge guardBridge = this.bridge;
                // shared stays true unless the package-only attempt also fails, in which case it
                // takes the value of started, which is then false.
                boolean shared = true;
                try {
                    Intent selectIntent = new Intent(intent).setClassName("com.tencent.mm", "com.tencent.mm.ui.transmit.SelectConversationUI");
                    Intrinsics.checkNotNullExpressionValue(selectIntent, "setClassName(...)");
                    // These extras are set only on the direct conversation-picker attempt.
                    selectIntent.putExtra("Select_Conv_Type", 3);
                    selectIntent.putExtra("select_is_ret", false);
                    selectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MainActivity) guardBridge.context).startActivity(selectIntent);
                    started = true;
                } catch (Exception ignored) {
                    started = false;
                }
                if (!started) {
                    try {
                        Intent packageIntent = new Intent(intent).setPackage("com.tencent.mm");
                        Intrinsics.checkNotNullExpressionValue(packageIntent, "setPackage(...)");
                        packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((MainActivity) guardBridge.context).startActivity(packageIntent);
                        shared = true;
                    } catch (Exception ignored) {
                        shared = started;
                    }
                }
                // The chooser is tried only after both direct launches failed; a successful
                // chooser launch returns at once.
                if (!shared) {
                    try {
                        Intent chooserIntent = Intent.createChooser(intent, "\u5206\u4eab\u5230\u5fae\u4fe1");
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((MainActivity) guardBridge.context).startActivity(chooserIntent);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                if (shared) {
                    return;
                }
                // Reached only when all three launches failed. The script calls the page hook only
                // if the page defines it.
                guardBridge.evaluateScript("window.onFamilyShareTextFailed && window.onFamilyShareTextFailed()");
                return;
            default:
                Intent qrIntent = this.wechatIntent;
                GuardBridge qrBridge = this.bridge;
                try {
                    Intent shareImageIntent = new Intent(qrIntent).setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    Intrinsics.checkNotNullExpressionValue(shareImageIntent, "setClassName(...)");
                    shareImageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The nested try blocks mean each fallback runs only after the previous launch
                    // has thrown.
                    try {
                        ((MainActivity) qrBridge.context).startActivity(shareImageIntent);
                        return;
                    } catch (Exception classFailure) {
                        try {
                            Intent packageIntent = new Intent(qrIntent).setPackage("com.tencent.mm");
                            Intrinsics.checkNotNullExpressionValue(packageIntent, "setPackage(...)");
                            packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ((MainActivity) qrBridge.context).startActivity(packageIntent);
                            return;
                        } catch (Exception packageFailure) {
                            try {
                                // The chooser gets the original intent without a class or package,
                                // so the user can pick any target.
                                Intent chooserIntent = Intent.createChooser(qrIntent, "转发二维码到微信");
                                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ((MainActivity) qrBridge.context).startActivity(chooserIntent);
                                return;
                            } catch (Exception chooserFailure) {
                            }
                        }
                    }
                } catch (Exception buildFailure) {
                }
                // Reached only when no launch succeeded; the page hook runs only if the page
                // defines it.
                qrBridge.evaluateScript("window.onFamilyQrShareFailed && window.onFamilyQrShareFailed()");
                return;
        }
    }
}
