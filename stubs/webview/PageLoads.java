/*
 * Stand-in for the device's WebView provider where Robolectric's WebView has none: a page loaded
 * from data finishes loading (the client's onPageStarted and onPageFinished run on the main thread,
 * as on a device), and createPrintDocumentAdapter hands out an adapter. There is no renderer in the
 * host, so that adapter reports that it cannot lay the page out. JavaScript still runs nowhere.
 * Installed for every test through src/test/resources/robolectric.properties.
 */
package webview;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageLoads extends ShadowWebView {
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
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
}
