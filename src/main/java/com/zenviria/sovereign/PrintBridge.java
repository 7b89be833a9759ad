package com.zenviria.sovereign;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** JavaScript bridge for printing reports and sharing them as text, files or PDFs. */
public class PrintBridge {
    private static final String TAG = "ZenviRia";

    // The report is laid out at CSS_WIDTH x CSS_HEIGHT, resampled to a
    // BITMAP_WIDTH x BITMAP_HEIGHT bitmap, and drawn onto an A4 PDF page
    // at 72 points per inch: 595 x 842.
    private static final int CSS_WIDTH = 794;     // = 210mm at the WebView's 96dpi
    private static final int CSS_HEIGHT = 1123;   // = 297mm
    /**
     * Both sides scale by about 1.874 (1488/794 and 2105/1123), so the bitmap keeps the CSS page's
     * aspect ratio.
     */
    private static final int BITMAP_WIDTH = 1488;
    private static final int BITMAP_HEIGHT = 2105;
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;

    /** How long a page may take to get painted before the job fails. */
    private static final int READY_TIMEOUT_MS = 8000;
    /** How often a capture is retried while the page still draws blank. */
    private static final int BLANK_RETRIES = 10;
    /** Delay after loading and between blank retries. */
    private static final int SETTLE_MS = 300;

    private final MainActivity activity;

    /** Print views, held from creation until their job is done so that none is collected while
     *  its page loads. */
    private final List<WebView> printing = new ArrayList<>();

    /** A PDF job is in flight; further requests are ignored until it finishes. */
    private boolean sending;

    /**
     * Jobs and the sending flag live on this activity. Every entry point below hops to its UI
     * thread.
     */
    public PrintBridge(MainActivity a) { activity = a; }

    @JavascriptInterface
    public void printHtml(final String html, final String jobName) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                final WebView wv = new WebView(activity);
                printing.add(wv);
                wv.setWebViewClient(new WebViewClient() {
                    // Printing starts only once the page has loaded, because the print adapter
                    // renders the document the WebView holds at that moment.
                    @Override public void onPageFinished(WebView view, String url) {
                        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        // A null or empty job name falls back to "ZenviRia". The same name is
                        // used for the job and its adapter.
                        String name = (jobName == null || jobName.isEmpty()) ? "ZenviRia" : jobName;
                        final PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(name);
                        // The view is released once the print job is done with its adapter.
                        PrintDocumentAdapter releasing = new PrintDocumentAdapter() {
                            @Override public void onStart() { adapter.onStart(); }
                            @Override public void onLayout(PrintAttributes old, PrintAttributes now,
                                    CancellationSignal cancel, LayoutResultCallback done, Bundle extras) {
                                adapter.onLayout(old, now, cancel, done, extras);
                            }
                            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor out,
                                    CancellationSignal cancel, WriteResultCallback done) {
                                adapter.onWrite(pages, out, cancel, done);
                            }
                            @Override public void onFinish() {
                                adapter.onFinish();
                                printing.remove(wv);
                                wv.destroy();
                            }
                        };
                        pm.print(name, releasing,
                                new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .build());
                    }
                });
                wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
    }

    /** Shares plain text through the system chooser. */
    @JavascriptInterface
    public void sendText(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);
                activity.startActivity(Intent.createChooser(i, "إرسال"));
            }
        });
    }

    /** Straight to WhatsApp (consumer, then business); the chooser if neither is installed. */
    @JavascriptInterface
    public void sendWhatsApp(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                String[] pkgs = {"com.whatsapp", "com.whatsapp.w4b"};
                for (String pkg : pkgs) {
                    Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, text).setPackage(pkg);
                    // With a package set, startActivity throws ActivityNotFoundException when that
                    // app is missing. That throw is what moves the loop on to the next package.
                    try { activity.startActivity(i); return; }
                    catch (ActivityNotFoundException ignored) { /* not installed: try the next */ }
                }
                Intent chooser = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);
                activity.startActivity(Intent.createChooser(chooser, "إرسال"));
            }
        });
    }

    /** Writes the text to a named report file and shares it as JSON. Returns false
     *  if the file could not be written. */
    @JavascriptInterface
    public boolean sendFile(String text, String fileName) {
        try {
            // Path separators, reserved characters and control characters become '-', so the name
            // cannot leave the report folder. For example, "a/b:c" becomes "a-b-c". A null name
            // throws and is reported as false.
            final File file = new File(emptyFolder(),
                    fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            activity.runOnUiThread(new Runnable() {
                // The file is written on the calling thread. Only the share is posted to the UI
                // thread.
                @Override public void run() { share(file, "application/json"); }
            });
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "file not sent", e);
            return false;
        }
    }

    /** Returns the report folder after deleting whatever earlier files are in it. */
    private File emptyFolder() {
        File dir = ReportFiles.folder(activity);
        File[] old = dir.listFiles();
        // listFiles is null when the folder cannot be listed. Failed deletes are ignored.
        if (old != null) for (File f : old) f.delete();
        return dir;
    }

    /** Shares a report file through its content URI with read access granted. */
    private void share(File file, String type) {
        Uri uri = ReportFiles.uriFor(activity, file);
        Intent i = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
        // ClipData carries the read grant through the chooser.
        i.setClipData(ClipData.newRawUri(file.getName(), uri));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(i, "إرسال ملف"));
    }

    /** Renders the report's HTML to a PDF, one <section> per page, and shares it.
     *  Each page is shown on its own, drawn into a bitmap, checked for blankness
     *  and written before the next one is shown. */
    @JavascriptInterface
    public void sendPdf(final String html, final String filename) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // A request that arrives while a job runs is dropped, not queued. Only finish()
                // clears the flag.
                if (sending) return;
                sending = true;
                new PdfJob(filename).start(html);
            }
        });
    }

    /** One render; holds the state the asynchronous page loop needs between callbacks. */
    private class PdfJob {
        private final String title;
        private final float density;
        private final int width, height;
        private final PdfDocument pdf = new PdfDocument();

        private WebView view;
        private Bitmap drawn; // the page as View.draw() captured it
        private int pageCount;
        private boolean finished;

        PdfJob(String title) {
            this.title = title;
            this.density = activity.getResources().getDisplayMetrics().density;
            this.width = Math.round(CSS_WIDTH * density);
            // The view is sized in device pixels. For example, at density 2.75 it is 2184 x 3088.
            this.height = Math.round(CSS_HEIGHT * density);
        }

        void start(String html) {
            view = new WebView(activity);
            // White matters here: isBlank and the eraseColor before each capture both compare
            // against Color.WHITE.
            view.setBackgroundColor(Color.WHITE);
            view.setKeepScreenOn(true);
            // Needed for the evaluateJavascript calls that count, show and hide the sections.
            view.getSettings().setJavaScriptEnabled(true);
            view.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView v, String url) {
                    // Waits SETTLE_MS after load before injecting the style, to give layout time
                    // to settle.
                    v.postDelayed(new Runnable() { public void run() { prepare(); } }, SETTLE_MS);
                }
            });
            // Attached at full page size so that it lays out and can be drawn.
            ((ViewGroup) activity.findViewById(android.R.id.content))
                    .addView(view, 0, new FrameLayout.LayoutParams(width, height));
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }

        private void prepare() {
            // Show only the section marked "on", without its borders and margins,
            // and return the number of sections.
            String script =
                "(function(){var s=document.createElement('style');" +
                "s.textContent='body{margin:60px}" +
                "section{display:none;border:0!important;margin:0!important;padding:0!important}" +
                "section.on{display:block}';" +
                "document.head.appendChild(s);" +
                "return document.querySelectorAll('section').length;})()";
            view.evaluateJavascript(script, new ValueCallback<String>() {
                @Override public void onReceiveValue(String count) {
                    try {
                        // The count arrives as the script's JSON result. A failed script yields a
                        // non-number, which throws here and fails the job.
                        pageCount = Integer.parseInt(count);
                        if (pageCount < 1) throw new IllegalStateException("no pages");
                        // One capture bitmap is reused for every page. OutOfMemoryError is caught
                        // because it is full page size.
                        drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        drawPage(0);
                    } catch (RuntimeException | OutOfMemoryError e) {
                        Log.w(TAG, "report PDF failed", e);
                        finish(false);
                    }
                }
            });
        }

        private void drawPage(final int index) {
            // The timeout or an earlier error may already have ended the job.
            if (finished) return;
            if (index >= pageCount) { finish(true); return; }

            // The page is shown by script, then captured once the WebView reports
            // that the change has been painted. If that does not happen within
            // READY_TIMEOUT_MS the job fails, naming the page.
            final boolean[] ready = {false};
            view.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!ready[0] && !finished) {
                        Log.w(TAG, "report PDF page " + index + " never got ready");
                        finish(false);
                    }
                }
            }, READY_TIMEOUT_MS);

            String script =
                "document.querySelectorAll('section').forEach(function(s,i){" +
                "s.classList.toggle('on',i===" + index + ")});scrollTo(0,0);";
            view.evaluateJavascript(script, new ValueCallback<String>() {
                @Override public void onReceiveValue(String ignored) {
                    if (finished) return;
                    // onComplete fires once the DOM state after the toggle is ready to be drawn.
                    // The page index serves as the request id.
                    view.postVisualStateCallback(index, new WebView.VisualStateCallback() {
                        @Override public void onComplete(long id) {
                            // ready is set before capturing, so the timeout for this page becomes
                            // a no-op and a repeated callback cannot capture twice.
                            if (!ready[0] && !finished) { ready[0] = true; capture(index, 0); }
                        }
                    });
                }
            });
        }

        private void capture(final int index, final int attempt) {
            if (finished) return;
            try {
                // Erasing first keeps the previous page's pixels out of this capture.
                drawn.eraseColor(Color.WHITE);
                view.draw(new Canvas(drawn));

                if (isBlank()) {
                    // A page not painted yet looks like an empty one: wait and retry.
                    if (attempt >= BLANK_RETRIES) throw new IllegalStateException("blank page");
                    view.postDelayed(new Runnable() {
                        public void run() { capture(index, attempt + 1); }
                    }, SETTLE_MS);
                    return;
                }

                // Resample to the fixed bitmap size, then scale that onto the A4 page.
                Bitmap page = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(page);
                // This scales device pixels to the fixed bitmap. For example, at density 2.75 it
                // scales by 1488/2184, about 0.68.
                c.scale((float) BITMAP_WIDTH / width, (float) BITMAP_HEIGHT / height);
                c.drawBitmap(drawn, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

                PdfDocument.PageInfo info =
                        new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, index + 1).create();
                PdfDocument.Page doc = pdf.startPage(info);
                Canvas pc = doc.getCanvas();
                // Both factors are 0.4 (595/1488, 842/2105), so the bitmap lands at about 180
                // pixels per inch on the A4 page.
                pc.scale((float) PAGE_WIDTH / BITMAP_WIDTH, (float) PAGE_HEIGHT / BITMAP_HEIGHT);
                pc.drawBitmap(page, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                pdf.finishPage(doc);

                // The next page is only shown after this one is written. drawPage returns after
                // posting work, so the stack does not grow per page.
                drawPage(index + 1);
            } catch (RuntimeException | OutOfMemoryError e) {
                Log.w(TAG, "report PDF failed on page " + index, e);
                finish(false);
            }
        }

        /** True if every fourth row of the capture is pure white. */
        private boolean isBlank() {
            // Only every fourth row is sampled. Content lying entirely between sampled rows still
            // counts as blank.
            int[] row = new int[width];
            for (int y = 0; y < height; y += 4) {
                drawn.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) if (row[x] != Color.WHITE) return false;
            }
            return true;
        }

        /** Shares the PDF on success, releases everything, and reports any failure. */
        private void finish(boolean ok) {
            // Makes finish idempotent, since the timeout and the error paths can both reach it.
            if (finished) return;
            finished = true;
            if (ok) {
                try {
                    // The PDF must be written out before pdf.close() below.
                    share(save(), "application/pdf");
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "report PDF not sent", e);
                    ok = false;
                }
            }
            pdf.close();
            if (drawn != null) drawn.recycle();
            ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
            // Cleared only after cleanup, so a new job can start.
            sending = false;
            if (!ok) activity.deliverPdfFailed();
        }

        private File save() throws IOException {
            // This also deletes any earlier report, JSON or PDF, still in the folder.
            File dir = emptyFolder();
            String name = (title == null || title.isEmpty()) ? "ZenviRia" : title;
            File file = new File(dir,
                    name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-").trim() + ".pdf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdf.writeTo(out);
            }
            return file;
        }
    }
}
