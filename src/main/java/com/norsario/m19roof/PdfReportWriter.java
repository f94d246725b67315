/*
 * Turns a plain-text calculation report into an A4 PDF and then checks that the result is
 * readable. writeAndVerify first validates the report kind and content. layoutLines then splits
 * the text into styled StaticLayout paragraphs and spacer entries. A first pass over those entries
 * counts the pages, and the Writer then draws them page by page with a header and a "page / total"
 * footer. The page-count pass and Writer.draw apply the same break rules, so the footer totals are
 * only right while the two stay in step. Finally the saved file is reopened and its first page
 * rendered, so that empty output is rejected.
 */
package com.norsario.m19roof;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class PdfReportWriter {
    private static final int PAGE_WIDTH = 595;      // A4 portrait, points
    private static final int PAGE_HEIGHT = 842;
    /**
     * Margins are in points: the text column is 595 - 2*41 = 513 wide, and each page holds 842 -
     * 38 - 71 = 733 points of paragraphs below TOP.
     */
    private static final int EDGE = 41;
    private static final int TOP = 71;
    private static final int FOOTER = 38;
    private static final int INK = Color.rgb(29, 55, 68);
    private static final int BRAND = Color.rgb(14, 101, 98);
    /**
     * Lines such as "Rmin = 2.5" or "t(mm): 40" count as equations. The match ignores case and
     * needs = or : right after the symbol, with only optional spaces or tabs between.
     */
    private static final Pattern EQUATION = Pattern.compile(
            "^(?:R(?:min|required|existing|other|final|layers|core|ins)?|U|t(?:\\([^)]*\\))?|λ|ΣR)[ \\t]*[=:].*",
            Pattern.CASE_INSENSITIVE);
    /**
     * Lines numbered like "3 - ..." (with a hyphen or a tatweel) or lines opening with one of the
     * fixed report titles are treated as headings.
     */
    private static final Pattern HEADING = Pattern.compile(
            "^(?:[0-9]+\\s*[ـ\\-]\\s*|گزارش محاسبات|خلاصه طراحی|گزارش طراحی|مبحث 19).*",
            Pattern.CASE_INSENSITIVE);

    private PdfReportWriter() {
    }

    /**
     * Holds one laid-out paragraph; with a null layout it is a vertical spacer, and then height is
     * the only field used.
     */
    private static final class Line {
        StaticLayout layout;
        boolean heading;
        boolean equation;
        boolean highlight;
        int height;
    }

    /**
     * Builds the draw list in report order: blank input lines become 9-point spacers, and every
     * other line becomes a styled paragraph whose height includes the gap after it.
     */
    private static ArrayList<Line> layoutLines(String report) {
        ArrayList<Line> output = new ArrayList<>();
        String[] rawLines = report.replace("\r", "").split("\n", -1);
        for (String raw : rawLines) {
            String text = raw.trim();
            if (text.isEmpty()) {
                // A spacer is added only right after a paragraph, so a run of blank lines
                // collapses to one spacer and leading blank lines add nothing.
                if (!output.isEmpty() && output.get(output.size() - 1).layout != null) {
                    Line spacing = new Line();
                    spacing.height = 9;
                    output.add(spacing);
                }
                continue;
            }
            boolean equation = EQUATION.matcher(text).matches();
            // Equation wins over heading, so an equation line that also looks numbered stays plain
            // and left-to-right.
            boolean heading = !equation && HEADING.matcher(text).matches();
            boolean highlight = text.contains("ضخامت اجرایی پیشنهادی عایق منتخب")
                    || text.contains("ضخامت اجرایی پیشنهادی عایق حرارتی");
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTypeface(Typeface.create("sans-serif", heading || highlight
                    ? Typeface.BOLD : Typeface.NORMAL));
            paint.setTextSize(highlight ? 15f : heading ? 14.3f : equation ? 11.7f : 11.8f);
            paint.setColor(heading || highlight ? BRAND : INK);
            int width = PAGE_WIDTH - 2 * EDGE;
            // Equations are laid out left to right so their symbols read in order; all other lines
            // use right-to-left direction.
            StaticLayout.Builder builder = StaticLayout.Builder
                    .obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(equation
                            ? TextDirectionHeuristics.LTR : TextDirectionHeuristics.RTL)
                    .setIncludePad(true)
                    .setLineSpacing(3f, 1.14f);
            Line line = new Line();
            line.layout = builder.build();
            line.heading = heading;
            line.equation = equation;
            line.highlight = highlight;
            // Example: a heading whose layout is 20 points tall takes 20 + 10 = 30, and a
            // highlighted line of 22 takes 22 + 5 + 14 = 41, which leaves room for its box.
            line.height = line.layout.getHeight()
                    + (heading ? 10 : 5) + (highlight ? 14 : 0);
            output.add(line);
        }
        // Trailing spacers are dropped so that the last page does not end in empty space.
        while (!output.isEmpty() && output.get(output.size() - 1).layout == null) {
            output.remove(output.size() - 1);
        }
        return output;
    }

    /**
     * Throws IOException for an unknown kind, a report outside the size limits or missing the
     * required symbols, a layout failure, or a PDF that fails the size and blank-page check; in
     * that last case the file is also deleted.
     */
    public static void writeAndVerify(File output, String report, String kind) throws IOException {
        boolean summary = "summary".equals(kind);
        if (!summary && !"detail".equals(kind)) {
            throw new IOException("نوع گزارش نامعتبر است");
        }
        // A summary needs at least 280 characters and a detail report at least 850; both are
        // capped at 140000 and must mention Rmin.
        if (report == null || report.length() < (summary ? 280 : 850)
                || report.length() > 140000 || !report.contains("Rmin")) {
            throw new IOException("محتوای گزارش ناقص است");
        }
        if (!summary && !report.contains("Rrequired")) {
            throw new IOException("محاسبات تفصیلی ناقص است");
        }
        PdfDocument document = new PdfDocument();
        try {
            ArrayList<Line> lines = layoutLines(report);
            // Dry run of Writer.draw that only counts pages; it must happen before drawing because
            // every footer shows the total.
            int pageCount = 1;
            int cursor = TOP;
            for (Line line : lines) {
                if (line.layout == null) {
                    // Same spacer rule as Writer.draw: a spacer is skipped at the top of a page
                    // and whenever it would reach the footer.
                    if (cursor > TOP && cursor + line.height < PAGE_HEIGHT - FOOTER) {
                        cursor += line.height;
                    }
                    continue;
                }
                // A paragraph moves to a new page when it overflows the space left, unless the
                // page is still empty; in that case it stays, and Writer.draw rejects it if it is
                // taller than 733 points.
                if (line.height > PAGE_HEIGHT - FOOTER - cursor && cursor > TOP) {
                    pageCount++;
                    cursor = TOP;
                }
                cursor += line.height;
            }
            Writer writer = new Writer(document, pageCount);
            for (Line line : lines) writer.draw(line);
            writer.finish();
            try (FileOutputStream stream = new FileOutputStream(output)) {
                document.writeTo(stream);
            }
        } catch (RuntimeException error) {
            throw new IOException("خطا در صفحه‌بندی گزارش", error);
        } finally {
            // Closing in finally releases the document whether or not writing succeeded.
            document.close();
        }
        // Files under 1900 bytes, or whose first page renders almost entirely light, are treated
        // as failed output.
        if (output.length() < 1900L || !nonBlank(output)) {
            output.delete();
            throw new IOException("محتوای PDF خوانا ایجاد نشد");
        }
    }

    /**
     * Renders page one into a white 420x594 bitmap and samples every fourth pixel in both
     * directions over x 24-392 and y 69-537, which gives 93 by 118 = 10974 samples. A sample is
     * dark if any channel is below 175, and more than 85 dark samples count as visible content.
     * Any error while opening or rendering returns false.
     */
    private static boolean nonBlank(File file) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (renderer.getPageCount() < 1) return false;
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                Bitmap bitmap = Bitmap.createBitmap(420, 594, Bitmap.Config.ARGB_8888);
                try {
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    int dark = 0;
                    for (int y = 69; y < 538; y += 4) {
                        for (int x = 24; x < 393; x += 4) {
                            int pixel = bitmap.getPixel(x, y);
                            if (Color.red(pixel) < 175 || Color.green(pixel) < 175
                                    || Color.blue(pixel) < 175) dark++;
                        }
                    }
                    return dark > 85;
                } finally {
                    // Recycling in finally frees the bitmap even if rendering throws.
                    bitmap.recycle();
                }
            }
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Draws the Line list onto pages of doc, tracking the open page, its canvas and the current y.
     * The constructor opens the first page, and finish must be called to close the last one.
     */
    private static final class Writer {
        final PdfDocument doc;
        final int totalPages;
        int pageNumber = 0;
        PdfDocument.Page page;
        Canvas canvas;
        int y = TOP;

        Writer(PdfDocument document, int pages) {
            doc = document;
            totalPages = pages;
            newPage();
        }

        void newPage() {
            if (page != null) closePage();
            // The check runs before the increment, so page 71 is the last one allowed and asking
            // for a 72nd throws.
            if (pageNumber > 70) throw new IllegalStateException("Too many report pages");
            pageNumber++;
            page = doc.startPage(new PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
            canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setColor(BRAND);
            line.setStrokeWidth(2.2f);
            // The header rule sits at y 52 and the label baseline at y 40, both above TOP, where
            // body text starts.
            canvas.drawLine(EDGE, TOP - 19, PAGE_WIDTH - EDGE, TOP - 19, line);
            Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
            label.setColor(Color.rgb(75, 105, 113));
            label.setTextSize(10f);
            canvas.drawText("M19Calculator | Thermal Roof Design", EDGE, TOP - 31, label);
            y = TOP;
        }

        void closePage() {
            Paint foot = new Paint(Paint.ANTI_ALIAS_FLAG);
            foot.setColor(Color.rgb(75, 105, 113));
            foot.setTextSize(9f);
            // Uses totalPages from the dry run, for example "3 / 5", right-aligned to the margin
            // at baseline 820.
            String text = pageNumber + " / " + totalPages;
            canvas.drawText(text, PAGE_WIDTH - EDGE - foot.measureText(text),
                    PAGE_HEIGHT - 22, foot);
            doc.finishPage(page);
            page = null;
            canvas = null;
        }

        void draw(Line line) {
            if (line.layout == null) {
                // Skips the spacer at the top of a page or when it would reach the footer,
                // matching the dry run in writeAndVerify.
                if (y > TOP && y + line.height < PAGE_HEIGHT - FOOTER) y += line.height;
                return;
            }
            int usable = PAGE_HEIGHT - FOOTER - y;
            // Start a new page when the paragraph does not fit the remaining space.
            if (line.height > usable && y > TOP) newPage();
            // This check runs after any page break, so only a paragraph taller than a whole page's
            // 733 points fails.
            if (line.layout.getHeight() > PAGE_HEIGHT - FOOTER - TOP) {
                throw new IllegalStateException("Report paragraph too long");
            }
            if (line.highlight) {
                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setColor(Color.rgb(231, 246, 241));
                // The box starts 5 points above the line, ends 3 points short of its full height,
                // and extends 8 points past both margins.
                canvas.drawRoundRect(EDGE - 8, y - 5, PAGE_WIDTH - EDGE + 8,
                        y + line.height - 3, 9f, 9f, fill);
                Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                stroke.setColor(BRAND);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(1.1f);
                canvas.drawRoundRect(EDGE - 8, y - 5, PAGE_WIDTH - EDGE + 8,
                        y + line.height - 3, 9f, 9f, stroke);
            }
            canvas.save();
            // Highlighted text is shifted down 4 points so that it sits inside its box.
            canvas.translate(EDGE, y + (line.highlight ? 4 : 0));
            line.layout.draw(canvas);
            canvas.restore();
            y += line.height;
        }

        void finish() {
            if (page != null) closePage();
        }
    }
}
