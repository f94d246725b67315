/*
 * Robolectric tests that drive MainActivity as a user would. They cover the launcher entry, each
 * button yielding a chooser whose wrapped ACTION_SEND carries a readable PDF content URI, and the
 * toast shown when the report is empty. The tap helper types the text, clicks and returns the next
 * started intent, and assertHandsOnPdf unwraps and checks that intent. Both buttons are given the
 * sample text from PdfReportWriterTest.
 */
package com.norsario.m19roof;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    @Before
    public void forgetCacheDirOfEarlierTest() {
        // FileProvider keeps its roots in a static cache, and Robolectric gives each test its own
        // cache dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void launcherOpensMainActivityWithIconAndLabel() {
        PackageManager manager = activity.getPackageManager();
        Intent launch = manager.getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals("M19Calculator", app.loadLabel(manager).toString());
        assertEquals(R.mipmap.ic_launcher, app.icon);
    }

    private Intent tap(Button button, String report) {
        activity.report.setText(report);
        button.performClick();
        // This is null when the click started nothing, as on a refused report.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertHandsOnPdf(Button button) throws IOException {
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = tap(button, PdfReportWriterTest.REPORT).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
                send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Opening the URI through the content resolver checks that FileProvider maps it back to
        // the cached file, and every PDF file begins with the bytes %PDF.
        try (InputStream pdf = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("%PDF", new String(pdf.readNBytes(4)));
        }
    }

    @Test
    public void summaryTapHandsOnPdf() throws IOException {
        assertHandsOnPdf(activity.summary);
    }

    @Test
    public void detailTapHandsOnPdf() throws IOException {
        assertHandsOnPdf(activity.detail);
    }

    @Test
    public void emptyReportShowsRefusalAndStartsNothing() {
        assertNull(tap(activity.summary, ""));
        assertEquals("محتوای گزارش ناقص است", ShadowToast.getTextOfLatestToast());
    }
}
