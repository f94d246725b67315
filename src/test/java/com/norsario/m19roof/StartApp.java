package com.norsario.m19roof;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric hosts the app. This plays the user, who puts the text of
 * -Dreport in the screen and taps the button for -Dkind, and the receiving app, which reads the
 * shared PDF into -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.report.setText(Files.readString(Path.of(System.getProperty("report"))));
        ("detail".equals(System.getProperty("kind")) ? activity.detail : activity.summary)
                .performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
            return;
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream pdf = activity.getContentResolver().openInputStream(uri)) {
            Files.copy(pdf, Path.of(System.getProperty("out")), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println(uri + " -> " + System.getProperty("out"));
    }
}
