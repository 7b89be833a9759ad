/*
 * Stand-in for the device's print service, which the host (Robolectric) lacks: PrintManager.print
 * queues the job here instead of handing it to a printer. Installed for every test through
 * src/test/resources/robolectric.properties; the queue is emptied between tests.
 */
package print;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class PrintSpooler {
    /** A print job as the app handed it over. */
    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;

        Job(String name, PrintAttributes attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    public static final List<Job> QUEUE = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        QUEUE.add(new Job(printJobName, attributes));
        return null;
    }

    @Resetter
    public static void reset() {
        QUEUE.clear();
    }
}
