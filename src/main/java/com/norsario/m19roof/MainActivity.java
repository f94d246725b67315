/*
 * Builds a one-screen app in code: a multi-line text field fills the space above two buttons, and
 * each button turns the typed text into a PDF of its kind and offers it through a share chooser. A
 * tap runs share, which writes and checks the file through PdfReportWriter.writeAndVerify and only
 * then wraps it in a FileProvider content URI. On an IOException it deletes the file and shows the
 * exception's message as a toast instead of starting anything.
 */
package com.norsario.m19roof;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public final class MainActivity extends Activity {
    /**
     * These fields are package-private so the tests can set the text and click the buttons
     * directly.
     */
    EditText report;
    Button summary;
    Button detail;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        report = new EditText(this);
        report.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        report.setGravity(Gravity.TOP | Gravity.START);
        summary = button("PDF خلاصه", "summary");
        detail = button("PDF تفصیلی", "detail");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the text field all the height that the two buttons
        // leave.
        root.addView(report, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(summary);
        root.addView(detail);
        setContentView(root);
    }

    private Button button(String label, String kind) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> share(kind));
        return button;
    }

    private void share(String kind) {
        // The reports/ folder under the cache dir is the one that R.xml.file_paths serves.
        File file = new File(getCacheDir(), "reports/" + kind + ".pdf");
        file.getParentFile().mkdirs();
        try {
            PdfReportWriter.writeAndVerify(file, report.getText().toString(), kind);
        } catch (IOException error) {
            // A failed write may leave a partial file, so it is removed before the message is
            // shown.
            file.delete();
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // FileProvider maps only files under its configured paths, and the read grant lets the
        // chosen app open the URI.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        this, "com.norsario.m19roof.fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "ارسال PDF"));
    }
}
