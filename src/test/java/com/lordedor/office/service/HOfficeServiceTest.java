/*
 * Robolectric tests that drive HOfficeService through its asynchronous calls and check the
 * listener callback that each one produces. Setup creates the viewer service, registers its binder
 * for the bind intent, then initializes HOfficeService for PDF and waits for the initialize
 * callback. Each test queues a request, then calls Events.next to run the main looper until the
 * matching callback string arrives; teardown calls unInitialize and then finish. Documents are
 * copied from test resources into a fresh temporary folder, so every test starts from unmodified
 * files.
 */
package com.lordedor.office.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;

import com.lordedor.office.service.common.HyperLinkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives HOfficeService as its callers do, against the office viewer service it binds (the
 * manifest's com.lordedor.office.service.HanOfficeService, bound here as Android would bind it).
 * two-pages.pdf has two pages; protected.pdf has two pages and the user password "groupcast".
 */
@RunWith(RobolectricTestRunner.class)
public class HOfficeServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private HOfficeService service;

    @Before
    public void initializeTheService() {
        // The shadow returns the binder below only to a bindService call whose intent equals this
        // one.
        Intent intent = new Intent().setClassName(app.getPackageName(), HanOfficeService.class.getName())
                .setPackage(app.getPackageName());
        // setupService runs the service's creation lifecycle; onBind then yields the binder that
        // HOfficeService is handed.
        IBinder binder = Robolectric.setupService(HanOfficeService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, HanOfficeService.class), binder);
        service = new HOfficeService(app);
        service.initialize(events, HOfficeService.EX_DOC_TYPE_PDF);
        // Initialization answers through the listener, so the test waits for that callback before
        // any test body runs.
        assertEquals("initialize true", events.next());
    }

    @After
    public void finishTheService() {
        service.unInitialize();
        service.finish();
    }

    @Test
    public void givesTheFirstPageAsBitmapAndAsImagePath() throws Exception {
        service.openDocumentAsync(copy("two-pages.pdf"), 1.0f, 720, 1280);
        assertEquals("open true", events.next());
        assertEquals(2, service.getTotalPageNum());

        service.getPageBitmapAsync(400, 600, 0);
        assertEquals("page 0", events.next());
        assertEquals(400, events.bitmap.getWidth());
        assertEquals(600, events.bitmap.getHeight());

        // This overload writes the page as an image under the folder; decoding the reported path
        // proves it is a readable image of the requested width.
        service.getPageBitmapAsync(400, 600, 0, folder.getRoot().getPath());
        assertEquals("page 0", events.next());
        Bitmap image = BitmapFactory.decodeFile(events.path);
        assertNotNull(events.path, image);
        assertEquals(400, image.getWidth());
    }

    @Test
    public void aPageAskedForAfterACancelStillComes() throws Exception {
        service.openDocumentAsync(copy("two-pages.pdf"), 1.0f, 720, 1280);
        assertEquals("open true", events.next());
        // A cancel with nothing pending must not stop the request made after it from being
        // answered.
        service.cancel();
        service.getPageBitmapAsync(400, 600, 1);
        assertEquals("page 1", events.next());
        assertNotNull(events.bitmap);
    }

    @Test
    public void opensAProtectedDocumentWithTheRightPassword() throws Exception {
        service.openDocumentAsyncWithPassword(copy("protected.pdf"), 1.0f, 720, 1280, "groupcast");
        assertEquals("open true", events.next());
        assertEquals(2, service.getTotalPageNum());
    }

    @Test
    public void threeWrongPasswordsBlockTheDocument() throws Exception {
        String path = copy("protected.pdf");
        // The three wrong tries include a change of letter case and an empty string.
        for (String wrong : new String[] { "groupplay", "GROUPCAST", "" }) {
            service.openDocumentAsyncWithPassword(path, 1.0f, 720, 1280, wrong);
            assertEquals("open false", events.next());
        }
        new HOfficeService(app).finalize(); // the block outlasts another service that the garbage collector ends
        // After the block, even the right password fails, and the last error reports the block
        // rather than a plain mismatch.
        service.openDocumentAsyncWithPassword(path, 1.0f, 720, 1280, "groupcast");
        assertEquals("open false", events.next());
        assertEquals(HOfficeService.ERR_OPEN_PASSWORD_FAIL_BLOCKING, service.getLastError());
    }

    @Test
    public void savesAnInsertedPage() throws Exception {
        service.openDocumentAsync(copy("two-pages.pdf"), 1.0f, 720, 1280);
        assertEquals("open true", events.next());
        // Inserting after page 0 turns the two pages into three, which is checked by reopening the
        // saved copy.
        service.insertPageAfterAsync(0);
        assertEquals("insert done", events.next());
        String saved = new File(folder.getRoot(), "saved.pdf").getPath();
        service.saveDocumentAsync(saved);
        assertEquals("save done", events.next());

        service.openDocumentAsync(saved, 1.0f, 720, 1280);
        assertEquals("open true", events.next());
        assertEquals(3, service.getTotalPageNum());
    }

    @Test
    public void aDocumentWhoseViewerIsNotReadyDoesNotOpen() {
        // The service was initialized for PDF, and this .docx path is never created.
        service.openDocumentAsync(new File(folder.getRoot(), "letter.docx").getPath(), 1.0f, 720, 1280);
        assertEquals("open false", events.next());
    }

    @Test
    public void aMissingFileReportsTheError() {
        service.openDocumentAsync(new File(folder.getRoot(), "missing.pdf").getPath(), 1.0f, 720, 1280);
        assertEquals("open false", events.next());
        // A missing file is reported as an unknown open failure, not as a password error.
        assertEquals(HOfficeService.ERR_OPEN_UNKNOWN_FAIL, service.getLastError());
    }

    private String copy(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // The resource name is relative, so it is looked up in this class's package directory;
        // Files.copy throws if the target already exists, which the fresh folder avoids.
        try (InputStream in = getClass().getResourceAsStream(name)) {
            Files.copy(in, file.toPath());
        }
        return file.getPath();
    }

    /** Records the listener's calls; next() runs the main looper until one arrives. */
    private static class Events implements HOfficeService.HOfficeListener {
        private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        /**
         * Written before the call string is queued, so once next returns they hold the values of
         * that same call.
         */
        volatile Bitmap bitmap;
        volatile String path;

        /**
         * About ten seconds of 10 ms polls with the main looper idled each round; on timeout it
         * returns "nothing" so the failing assertion shows what was expected.
         */
        String next() {
            try {
                for (int i = 0; i < 1000; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    String call = calls.poll(10, TimeUnit.MILLISECONDS);
                    if (call != null) {
                        return call;
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that poll cleared when it threw.
                Thread.currentThread().interrupt();
            }
            return "nothing";
        }

        public void onInitialize(boolean isSuccess) {
            calls.add("initialize " + isSuccess);
        }

        public void onOpenDocument(boolean isSuccess) {
            calls.add("open " + isSuccess);
        }

        public void onLoadPage(int pageNum, Bitmap bmp, String imgPath, int sheetIdx, int sheetPageIdx) {
            bitmap = bmp;
            path = imgPath;
            calls.add("page " + pageNum);
        }

        public void onHyperLinkInfo(HyperLinkInfo[] info) {
            calls.add("hyperlinks");
        }

        public void onNewDocument(boolean isSuccess) {
            calls.add("new " + isSuccess);
        }

        /**
         * A return of zero or more is recorded as done, a negative one as failed.
         */
        public void onInsertImage(int nReturn) {
            calls.add("image " + (nReturn >= 0 ? "done" : "failed"));
        }

        public void onInsertHyperLink(int nReturn) {
            calls.add("hyperlink " + (nReturn >= 0 ? "done" : "failed"));
        }

        public void onInsertPage(int nReturn) {
            calls.add("insert " + (nReturn >= 0 ? "done" : "failed"));
        }

        public void onSaveDocument(int nReturn) {
            calls.add("save " + (nReturn >= 0 ? "done" : "failed"));
        }
    }
}
