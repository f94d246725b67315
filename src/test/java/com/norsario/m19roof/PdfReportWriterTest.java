/*
 * Tests PdfReportWriter.writeAndVerify directly on the sample text in the /report.txt resource. A
 * doubled detail report must come out as three pages, and the first page must show the highlight
 * colour. Each malformed input in a table must fail with its own IOException message and leave no
 * file.
 */
package com.norsario.m19roof;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PdfReportWriterTest {
    /**
     * The text is read once, at class load, and MainActivityTest uses it too. A missing resource
     * leaves the stream null and fails class initialisation.
     */
    static final String REPORT = read();
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "r.pdf");

    static String read() {
        try (InputStream in = PdfReportWriterTest.class.getResourceAsStream("/report.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new IllegalStateException(error);
        }
    }

    @Test
    public void detailReportIsLaidOutOnThePagesItsFootersCount() throws IOException {
        PdfReportWriter.writeAndVerify(file, REPORT + REPORT, "detail");
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            assertEquals(3, renderer.getPageCount());
            // Page 1 holds the highlight box, filled in its own mint colour.
            Bitmap page = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
            renderer.openPage(0).render(page, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            int[] pixels = new int[595 * 842];
            // A stride of 595 matches the bitmap width, so the array holds the page row by row.
            page.getPixels(pixels, 0, 595, 0, 0, 595, 842);
            // The match is exact: at least one pixel must be precisely rgb(231, 246, 241), so any
            // blending of that fill fails the test.
            assertTrue(IntStream.of(pixels).anyMatch(pixel -> pixel == Color.rgb(231, 246, 241)));
        }
    }

    @Test
    public void eachRefusalHasItsMessageAndLeavesNoFile() {
        String rmin = "Rmin = 3.20\n";
        String text = "متن گزارش\n".repeat(100);
        // Rows are {text, kind, expected message}: an unknown kind, the Rmin line alone, body text
        // without it, both as a detail report, one 3000-word line, 3000 short lines, and 300
        // invisible zero-width non-joiners.
        String[][] cases = {
                {REPORT, "draft", "نوع گزارش نامعتبر است"},
                {rmin, "summary", "محتوای گزارش ناقص است"},
                {text, "summary", "محتوای گزارش ناقص است"},
                {rmin + text, "detail", "محاسبات تفصیلی ناقص است"},
                {rmin + "بام ".repeat(3000), "summary", "خطا در صفحه‌بندی گزارش"},
                {rmin + "بام\n".repeat(3000), "summary", "خطا در صفحه‌بندی گزارش"},
                {rmin + "\u200c".repeat(300), "summary", "محتوای PDF خوانا ایجاد نشد"},
        };
        for (String[] refusal : cases) {
            try {
                PdfReportWriter.writeAndVerify(file, refusal[0], refusal[1]);
                fail(refusal[2]);
            } catch (IOException error) {
                assertEquals(refusal[2], error.getMessage());
                // Every case reuses r.pdf, so this also shows that no earlier case left a file
                // behind.
                assertFalse(file.exists());
            }
        }
    }
}
