/*
 * Stand-in for the device's WebView provider where Robolectric's WebView has none: a page loaded
 * from data finishes loading (the client's onPageStarted and onPageFinished run on the main thread,
 * as on a device), and createPrintDocumentAdapter hands out an adapter. There is no renderer in the
 * host, so that adapter reports that it cannot lay the page out. No JavaScript engine runs either:
 * of the scripts sent to a page loaded from data, only the report PDF's two are answered, the
 * section count from the loaded HTML and the toggle by noting which section is shown; any other
 * script answers null. Answers and visual state callbacks come on the main looper, as on a device,
 * and drawing the view marks the shown section on the canvas's bitmap (Robolectric's legacy
 * graphics paint no pixels). Installed for every test through src/test/resources/robolectric.properties.
 */
package webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@Implements(WebView.class)
public class PageLoads extends ShadowWebView {
    private static final Pattern SECTION = Pattern.compile("<section[\\s>]", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHOW = Pattern.compile("classList\\.toggle\\('on',i===(\\d+)\\)");
    /** Rows of the mark that drawing leaves for the shown section. */
    private static final int MARK_ROWS = 8;

    private final Handler main = new Handler(Looper.getMainLooper());
    private int shown = -1;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        shown = -1;
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                           CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFailed("no WebView renderer in the host");
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                          CancellationSignal cancel, WriteResultCallback callback) {
                callback.onWriteFailed("no WebView renderer in the host");
            }
        };
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher show = SHOW.matcher(script);
        if (show.find()) shown = Integer.parseInt(show.group(1));
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        if (page == null || callback == null) return;
        String answer = "null";
        if (script.contains("querySelectorAll('section').length")) {
            int sections = 0;
            for (Matcher m = SECTION.matcher(page.data == null ? "" : page.data); m.find(); ) sections++;
            answer = String.valueOf(sections);
        }
        final String reply = answer;
        main.post(() -> callback.onReceiveValue(reply));
    }

    @Implementation
    protected void postVisualStateCallback(final long requestId, final WebView.VisualStateCallback callback) {
        main.post(() -> callback.onComplete(requestId));
    }

    /** Marks the shown section: MARK_ROWS black rows, lower down for each later section. */
    @Implementation
    @Override
    protected void draw(Canvas canvas) {
        super.draw(canvas);
        Bitmap target = ReflectionHelpers.getField(Shadow.extract(canvas), "targetBitmap");
        int top = shown * MARK_ROWS;
        if (shown < 0 || target == null || top + MARK_ROWS > target.getHeight()) return;
        int[] mark = new int[target.getWidth() * MARK_ROWS];
        Arrays.fill(mark, Color.BLACK);
        target.setPixels(mark, 0, target.getWidth(), 0, top, target.getWidth(), MARK_ROWS);
    }
}
