/*
 * Tests the script bridge that the activity injects into a finished portal page. Setup opens the
 * customer section and finishes its page. It checks that the evaluated script equals the bundled
 * native-bridge.js asset, then completes the evaluation callback so a message port pair is
 * created, and keeps the page-side port in `page`. Each test posts JSON messages on that port (a
 * print request, or download-begin, chunk, end and cancel) and checks the result: print calls, the
 * save-document dialog, aaj-export-* temp files in the cache directory, toasts and the
 * download-finished reply. Two shadows replace PrintManager.print and WebView.loadDataWithBaseURL
 * and record their arguments in static fields.
 */
package ng.com.aajdnltd.app;

import static ng.com.aajdnltd.app.MainActivityTest.client;
import static ng.com.aajdnltd.app.MainActivityTest.idle;
import static ng.com.aajdnltd.app.MainActivityTest.open;
import static ng.com.aajdnltd.app.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.PrintService.class, BridgeTest.LoadingWebView.class})
public class BridgeTest {
  // The toast text the activity shows when it refuses a transfer message. receiveDropsBadTransfers
  // compares the toast for each refused message against it.
  private static final String FAILED = "Ba a ajiye fayil ba. Sake gwadawa ko bu\u0257e a browser.";

  /** Plays the print service, which Robolectric lacks: it records the job's name. */
  @Implements(PrintManager.class)
  public static class PrintService {
    /**
     * Name of the last print job. It is static, so it outlives a test, which is why setup resets
     * it to null.
     */
    static String job;

    /**
     * Returns no PrintJob because the tests only read the recorded name.
     */
    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      job = name;
      return null;
    }
  }

  /** Plays the engine for HTML loaded as data: it records the load, and the page finishes. */
  @Implements(WebView.class)
  public static class LoadingWebView extends ShadowWebView {
    /**
     * The last base URL and HTML handed to loadDataWithBaseURL. Setup does not reset them, so a
     * test must read them after its own print message has run.
     */
    static String base, data;

    @Implementation @Override protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
      LoadingWebView.base = base;
      LoadingWebView.data = data;
      // Runs the client's success callbacks before the normal shadow load. A client waiting for
      // the print document to finish then sees it, so the print call happens within the same
      // idle().
      performSuccessfulPageLoadClientCallbacks();
      super.loadDataWithBaseURL(base, data, mime, encoding, history);
    }
  }

  private MainActivity activity;
  private WebView web;
  // The page-side end (index 1) of the first created port pair. postMessage on it delivers to the
  // activity, and getReceivedMessages collects what the activity posts back, such as
  // download-finished.
  private RoboWebMessagePort page;

  // The order matters. The static resets come first, then start and open, then the page finish
  // that triggers the injection. The port check proves that no ports exist until the evaluation
  // callback fires, and a null result value is enough to fire it.
  @Before public void finishTrustedPage() throws Exception {
    // Unbinds the provider's static CaptureFiles so it binds again to this test's cache directory.
    ReflectionHelpers.setStaticField(CameraCaptureProvider.class, "captures", null);
    PrintService.job = null;
    activity = start();
    // The label keeps its two trailing spaces because text() matches buttons by prefix.
    web = open(activity, "Customer  ");
    client(web).onPageFinished(web, PortalPolicy.CUSTOMER);
    try (InputStream asset = activity.getAssets().open("native-bridge.js")) {
      assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8),
        shadowOf(web).getLastEvaluatedJavascript());
    }
    assertTrue(shadowOf(web).getCreatedPorts().isEmpty());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    page = shadowOf(web).getCreatedPorts().get(0)[1];
  }

  private void send(String json) { page.postMessage(new WebMessage(json)); }

  private void begin(String name, String mime, int size) {
    // Concatenates without escaping, so name and mime must not contain quotes or backslashes.
    // Example: begin("a", "text/plain", 1) sends
    // {"type":"download-begin","name":"a","mime":"text/plain","size":1}.
    send("{\"type\":\"download-begin\",\"name\":\"" + name + "\",\"mime\":\"" + mime + "\",\"size\":" + size + "}");
  }

  private void chunk(byte[] bytes) {
    // Base64-encodes the bytes, so chunk(new byte[] {1, 2, 3}) sends "data":"AQID".
    send("{\"type\":\"download-chunk\",\"data\":\"" + Base64.getEncoder().encodeToString(bytes) + "\"}");
  }

  private String[] exports() {
    // The activity writes transfer data to cache files with this prefix. A count of 0 after a
    // transfer ends means its temp file was removed.
    return activity.getCacheDir().list((dir, name) -> name.startsWith("aaj-export-"));
  }

  @Test public void onlyTrustedFinishedPagesGetTheBridge() {
    // Setup already saved the customer section, so this second start() reopens it and returns a
    // WebView rather than the welcome screen.
    WebView view = MainActivityTest.web(start());
    client(view).onPageFinished(view, "https://other.example/");
    // An SSL error on this view comes before the trusted finish, and the assertion shows that this
    // later finish still evaluates no script.
    client(view).onReceivedSslError(view, new android.webkit.SslErrorHandler(), null);
    client(view).onPageFinished(view, PortalPolicy.CUSTOMER);
    assertNull(shadowOf(view).getLastEvaluatedJavascript());
    // Setup's view still has exactly one port pair, so the second activity's events created none
    // on it.
    assertEquals(1, shadowOf(web).getCreatedPorts().size());
  }

  @Test public void printMessageAndMenuPrintThePage() {
    // The activity loads the HTML with the customer portal as its base URL and prints it under a
    // fixed job name.
    send("{\"type\":\"print\",\"html\":\"<!DOCTYPE html><p>Rahoto</p>\"}");
    idle();
    assertEquals("https://customer.portal.example/", LoadingWebView.base);
    assertEquals("<!DOCTYPE html><p>Rahoto</p>", LoadingWebView.data);
    assertEquals("AAJDNLTD report", PrintService.job);
    // Menu item 2 prints the live page by evaluating window.print() instead of sending a print
    // message.
    MainActivityTest.menu(activity, 2);
    assertEquals("window.print()", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void savedFileReachesChosenDocument() throws Exception {
    byte[] first = "%PDF-1.7 ".getBytes(StandardCharsets.US_ASCII), second = new byte[] { 1, 2, 3 };
    // The declared size is 9 + 3 = 12, which matches the two chunks. The "../" path in the name
    // does not reach the suggested title, which the test expects as "_Rahoto.pdf".
    begin("../Rahoto.pdf", "application/pdf", first.length + second.length);
    chunk(first);
    chunk(second);
    send("{\"type\":\"download-end\"}");
    ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("application/pdf", save.intent.getType());
    assertEquals("_Rahoto.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri target = Uri.parse("content://com.android.externalstorage.documents/document/1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Registering a stream for the target Uri lets the test capture what the activity copies into
    // the chosen document.
    shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target));
    // The copy finishes asynchronously. The loop polls up to 250 × 20 ms = 5 s, idling the main
    // looper each time, until the page has received download-finished.
    for (int i = 0; i < 250 && !page.getReceivedMessages().contains("download-finished"); i++) {
      Thread.sleep(20);
      idle();
    }
    assertArrayEquals(new byte[] { '%', 'P', 'D', 'F', '-', '1', '.', '7', ' ', 1, 2, 3 }, written.toByteArray());
    assertEquals("\u2713 An ajiye fayil / File saved", ShadowToast.getTextOfLatestToast());
    // After a successful copy, no temp file is left.
    assertEquals(0, exports().length);
  }

  @Test public void cancelledSaveDialogDeletesTempFile() {
    begin("a.txt", "text/plain", 1);
    chunk(new byte[] { 9 });
    send("{\"type\":\"download-end\"}");
    // Exactly one temp file exists while the save dialog is open. Cancelling the dialog deletes
    // it.
    assertEquals(1, exports().length);
    ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_CANCELED, null);
    assertEquals(0, exports().length);
  }

  @Test public void receiveDropsBadTransfers() {
    // Four cases are refused: 16777217 is 2^24 + 1 bytes, a negative size, a chunk with no
    // transfer begun, and truncated JSON. Each must produce the FAILED toast and leave no temp
    // file.
    String[] refused = {
      "{\"type\":\"download-begin\",\"size\":16777217}",
      "{\"type\":\"download-begin\",\"size\":-1}",
      "{\"type\":\"download-chunk\",\"data\":\"AAAA\"}",
      "{\"type\":",
    };
    for (String message : refused) {
      ShadowToast.reset();
      send(message);
      assertEquals(message, FAILED, ShadowToast.getTextOfLatestToast());
      assertEquals(0, exports().length);
    }
    begin("a", "text/plain", 4);
    // 40,004 base64 characters decode to 30,003 bytes, far above the declared 4.
    send("{\"type\":\"download-chunk\",\"data\":\"" + "A".repeat(40_004) + "\"}");
    assertEquals(0, exports().length);
    begin("a", "text/plain", 4);
    // Five bytes against a declared four, then three bytes followed by end. Neither leaves a file,
    // and the final assertion shows that no save dialog opened.
    chunk(new byte[5]);
    assertEquals(0, exports().length);
    begin("a", "text/plain", 4);
    chunk(new byte[3]);
    send("{\"type\":\"download-end\"}");
    assertEquals(0, exports().length);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test public void receiveKeepsOneTransferAndEndsItByCancelOrTimeout() {
    ShadowToast.reset();
    begin("a", "text/html; charset=utf-8", 1);
    // The second begin arrives while "a" is active and is ignored. The single byte completes "a",
    // and the save dialog carries its title.
    begin("b", "text/plain", 9);
    chunk(new byte[] { 7 });
    send("{\"type\":\"download-end\"}");
    Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The declared text/html mime is not passed through; the dialog asks for
    // application/octet-stream.
    assertEquals("application/octet-stream", save.getType());
    assertEquals("a", save.getStringExtra(Intent.EXTRA_TITLE));
    shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
    begin("c", "text/plain", 1);
    // An explicit cancel removes the file without a toast, because the toast was reset at the
    // start and is still null.
    send("{\"type\":\"download-cancel\"}");
    assertEquals(0, exports().length);
    assertNull(ShadowToast.getTextOfLatestToast());
    // Records the message count so the reply caused by the timeout can be found at exactly this
    // index.
    int finished = page.getReceivedMessages().size();
    begin("d", "text/plain", 1);
    // Advances the main looper clock by 60 s. The pending transfer "d" times out, is dropped with
    // a toast, and the page receives download-finished.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(0, exports().length);
    assertEquals("An soke sauke fayil. Sake gwadawa.", ShadowToast.getTextOfLatestToast());
    assertEquals("download-finished", page.getReceivedMessages().get(finished));
  }
}
