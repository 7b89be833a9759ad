/*
 * Stand-in for the part of the device's WebView provider that reads a file chooser's result
 * (WebChromeClient.FileChooserParams.parseResult), which the host (Robolectric) lacks: it has no
 * WebView provider, so the real call throws. A cancelled result gives null; otherwise the picked
 * files, from the result's clip data, else its data URI. Installed for every test through
 * src/test/resources/robolectric.properties.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResults {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() != null ? new Uri[] {data.getData()} : null;
    }
}
