/*
 * Makes a clickable text span that opens its url with an ACTION_VIEW intent from the given
 * LoginActivity, then closes the dialog holding the text. It draws the link without an underline.
 */
package app.connection;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.example.jaitsign.ui.activity.LoginActivity;

public final class LinkClickSpan extends ClickableSpan {
    public final LoginActivity activity;
    public final String url;
    public final AlertDialog dialog;

    public LinkClickSpan(LoginActivity activity, String url, AlertDialog dialog) {
        super();
        this.activity = activity;
        this.url = url;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View widget) {
        // Any failure, such as no app handling the intent, is swallowed, and the dialog is still
        // dismissed afterwards.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
        dialog.dismiss();
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // super applies the link color and underline, and turning the underline off afterwards
        // keeps only the color.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
