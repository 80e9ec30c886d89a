/*
 * End-to-end tests of the activity under Robolectric. The file also provides the static helpers
 * that BridgeTest and FileChooserTest import: start the launcher activity, find views by type or
 * text prefix, click and then idle the main looper, open a section, reach a WebView's clients and
 * fire popup menu items. Section choice persists in the activity's preferences, so a save written
 * before start() decides whether the welcome screen or a WebView appears. The tests cover that
 * persistence, section switching, back handling, the menu, link and popup rules, downloads, page
 * dialogs, permissions, load errors, renderer loss and startup cleanup.
 */
package ng.com.aajdnltd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** CameraCaptureProvider keeps its CaptureFiles in a static field, bound to one test's cache. */
  @Before public void resetCaptures() {
    ReflectionHelpers.setStaticField(CameraCaptureProvider.class, "captures", null);
  }

  static MainActivity start() {
    Application app = RuntimeEnvironment.getApplication();
    // Starting through the package's launch intent also checks that MainActivity is the launcher
    // entry.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // setup() runs create, start and resume, and makes the activity visible.
    return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  /** Opens a section from the welcome screen, as a user does, and returns its WebView. */
  static WebView open(MainActivity activity, String button) {
    // click() idles the looper, so the WebView built by the button exists when web() searches for
    // it.
    click(activity, button);
    return web(activity);
  }

  /**
   * Searches the view tree depth-first with the view itself first, so callers that take element 0
   * get the first match in tree order.
   */
  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    }
    return found;
  }

  static TextView text(MainActivity activity, String prefix) {
    // Buttons are TextViews, so this also finds buttons. Returns null when no text starts with the
    // prefix, and tests use that null to assert that a view is absent.
    for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
      if (view.getText().toString().startsWith(prefix)) return view;
    return null;
  }

  static void click(MainActivity activity, String prefix) {
    // When no view matches, text() returns null and this call throws NullPointerException.
    text(activity, prefix).performClick();
    idle();
  }

  /**
   * Runs every task due now without moving the clock. Delayed work such as the transfer timeout
   * needs idleFor instead.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static WebView web(MainActivity activity) {
    List<WebView> found = views(activity.getWindow().getDecorView(), WebView.class);
    // Null while the welcome screen or an error panel shows no WebView.
    return found.isEmpty() ? null : found.get(0);
  }

  static void press(int button) {
    // Clicks a button on the most recently shown dialog, then lets its posted work run.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    idle();
  }

  static Intent started(MainActivity activity) {
    // Takes the next started intent off the shadow's list, or returns null when nothing was
    // started.
    return shadowOf(activity).getNextStartedActivity();
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    // A minimal request that always reports GET, no redirect and no headers, varying only the URL,
    // main-frame and gesture flags.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  static WebViewClient client(WebView web) { return shadowOf(web).getWebViewClient(); }

  static WebChromeClient chrome(WebView web) { return shadowOf(web).getWebChromeClient(); }

  private static String section(MainActivity activity) {
    // getPreferences uses a file named after the activity class, which is the same "MainActivity"
    // file that save() writes.
    return activity.getPreferences(Context.MODE_PRIVATE).getString("section", "");
  }

  static void menu(MainActivity activity, int item) {
    // The ⋮ button shows the popup. The listener is then called directly with the item looked up
    // by id.
    click(activity, "\u22EE");
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    idle();
  }

  @Test public void launcherShowsWelcomeScreen() {
    MainActivity activity = start();
    View root = activity.getWindow().getDecorView();
    ImageView logo = views(root, ImageView.class).get(0);
    assertEquals(R.mipmap.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
    assertEquals("AAJDNLTD", text(activity, "AAJDNLTD").getText().toString());
    assertTrue(text(activity, "Customer  ") instanceof Button);
    assertTrue(text(activity, "Official  ") instanceof Button);
    assertNull(web(activity));
  }

  private static void save(String section) {
    // commit() writes synchronously, so the start() that follows reads the new value.
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
      .edit().putString("section", section).commit();
  }

  @Test public void welcomeButtonsOpenAndSaveSection() {
    // Each row gives the button prefix, the expected URL, the saved preference value and the title
    // suffix.
    String[][] cases = {{"Customer  ", PortalPolicy.CUSTOMER, "customer", "Customer"},
      {"Official  ", PortalPolicy.OFFICIAL, "official", "Official"}};
    for (String[] row : cases) {
      save("");
      MainActivity activity = start();
      assertEquals(row[1], shadowOf(open(activity, row[0])).getLastLoadedUrl());
      assertEquals("AAJDNLTD \u00B7 " + row[3], text(activity, "AAJDNLTD").getText().toString());
      assertEquals(row[2], section(activity));
    }
  }

  @Test public void nextStartReopensSavedSection() {
    save("official");
    assertEquals(PortalPolicy.OFFICIAL, shadowOf(web(start())).getLastLoadedUrl());
    // An unknown saved value leaves the welcome screen with no WebView.
    save("shop");
    assertNull(web(start()));
  }

  @Test public void switchSectionKeepsShownOneAndConfirmsTheOther() {
    MainActivity activity = start();
    WebView web = open(activity, "Customer  ");
    click(activity, "\u21C4");
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 is the section already shown. Picking it opens nothing new, so the list stays the
    // latest dialog.
    shadowOf(list).clickOnItem(0);
    idle();
    assertEquals(list, ShadowAlertDialog.getLatestAlertDialog());
    click(activity, "\u21C4");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    idle();
    // Item 1 only asks for confirmation. The URL changes after the positive button and the new
    // section is saved.
    assertEquals(PortalPolicy.CUSTOMER, shadowOf(web).getLastLoadedUrl());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(PortalPolicy.OFFICIAL, shadowOf(web).getLastLoadedUrl());
    assertEquals("official", section(activity));
  }

  @Test public void backGoesBackInHistoryThenMovesTaskToBack() {
    MainActivity activity = start();
    WebView web = open(activity, "Customer  ");
    shadowOf(web).pushEntryToHistory(PortalPolicy.CUSTOMER);
    shadowOf(web).pushEntryToHistory(PortalPolicy.CUSTOMER + "/orders");
    // The ‹ button goes back one entry, from /orders to the section URL.
    click(activity, "\u2039");
    assertEquals(PortalPolicy.CUSTOMER, web.getUrl());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    // With no earlier entry left, a full back key press moves the task to the back instead of
    // finishing the activity.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test public void menuItemsReachTheirTargets() {
    MainActivity activity = start();
    WebView web = open(activity, "Official  ");
    // Item 1 shows a dialog titled with the version. Its positive button opens the install URL and
    // its neutral button opens a chooser.
    menu(activity, 1);
    assertEquals("AAJDNLTD 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Uri.parse(PortalPolicy.INSTALL), started(activity).getData());
    menu(activity, 1);
    press(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(Intent.ACTION_CHOOSER, started(activity).getAction());
    // Item 3 opens the section URL in an external viewer.
    menu(activity, 3);
    Intent browser = started(activity);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse(PortalPolicy.OFFICIAL), browser.getData());
    shadowOf(web).pushEntryToHistory(PortalPolicy.OFFICIAL + "&page=2");
    // Item 4 loads nothing until it is confirmed, then reloads the current history entry
    // (&page=2), not the section start.
    menu(activity, 4);
    assertEquals(PortalPolicy.OFFICIAL, shadowOf(web).getLastLoadedUrl());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(PortalPolicy.OFFICIAL + "&page=2", shadowOf(web).getLastLoadedUrl());
    menu(activity, 5);
    // Item 5 starts a share chooser whose wrapped intent text ends with a newline and the install
    // URL.
    Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + PortalPolicy.INSTALL));
  }

  @Test public void linksStayOrLeaveByTrustAndGesture() {
    MainActivity activity = start();
    WebView web = open(activity, "Customer  ");
    WebViewClient client = client(web);
    // A trusted main-frame link and an untrusted subframe load stay in the view. An untrusted
    // main-frame link with a gesture opens externally.
    assertFalse(client.shouldOverrideUrlLoading(web, request(PortalPolicy.CUSTOMER + "/cart", true, false)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/", false, false)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, true)));
    assertEquals(Uri.parse("https://other.example/"), started(activity).getData());
    String file = "https://www.portal.example/downloads/a.pdf";
    // Without a gesture this /downloads/ PDF link is blocked with a toast and nothing starts. With
    // a gesture it opens externally.
    assertTrue(client.shouldOverrideUrlLoading(web, request(file, true, false)));
    assertNull(started(activity));
    assertEquals("Bu\u0257e wannan link daga menu na browser.", ShadowToast.getTextOfLatestToast());
    client.shouldOverrideUrlLoading(web, request(file, true, true));
    assertEquals(Uri.parse(file), started(activity).getData());
    client.shouldOverrideUrlLoading(web, request("mailto:office@portal.example", true, true));
    assertEquals("mailto", started(activity).getData().getScheme());
    // mailto opens externally, while an intent: URL is refused with a toast.
    client.shouldOverrideUrlLoading(web, request("intent://scan", true, true));
    assertNull(started(activity));
    assertEquals("Ba a goyi bayan wannan link ba.", ShadowToast.getTextOfLatestToast());
  }

  private static WebView popup(WebView web) {
    // The message targets the main looper. The transport inside it receives the popup WebView that
    // onCreateWindow builds.
    Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    WebView.WebViewTransport transport = web.new WebViewTransport();
    message.obj = transport;
    // The popup is not a dialog and has a user gesture. Without a gesture, as at the start of the
    // popup test, the call returns false.
    assertTrue(chrome(web).onCreateWindow(web, false, true, message));
    return transport.getWebView();
  }

  @Test public void popupsAndDownloadsLoadInsideOrOpenOutside() {
    MainActivity activity = start();
    WebView web = open(activity, "Customer  ");
    assertFalse(chrome(web).onCreateWindow(web, false, false, null));
    WebView child = popup(web);
    String trusted = PortalPolicy.CUSTOMER + "/receipt";
    client(child).shouldOverrideUrlLoading(child, request(trusted, true, true));
    // A trusted link in a popup loads in the main view rather than the popup.
    assertEquals(trusted, shadowOf(web).getLastLoadedUrl());
    WebView other = popup(web);
    client(other).shouldOverrideUrlLoading(other, request("https://pay.example/", true, true));
    assertEquals(Uri.parse("https://pay.example/"), started(activity).getData());
    // An untrusted popup link opens externally, and the popup is destroyed once the looper runs.
    idle();
    assertTrue(shadowOf(other).wasDestroyCalled());
    // Downloads over https open externally, while blob: URLs are refused with a toast.
    shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/a.pdf", "", "", "", 1);
    assertEquals(Uri.parse("https://cdn.example/a.pdf"), started(activity).getData());
    shadowOf(web).getDownloadListener().onDownloadStart("blob:https://x/1", "", "", "", 1);
    assertNull(started(activity));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Yi amfani da"));
  }

  @Test public void pageDialogsAnswerThePageAndPermissionsAreDenied() {
    MainActivity activity = start();
    WebView web = open(activity, "Customer  ");
    List<Boolean> answers = new ArrayList<>();
    JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());
    chrome(web).onJsAlert(web, PortalPolicy.CUSTOMER, "Saved", new JsResult(receiver));
    assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    press(AlertDialog.BUTTON_POSITIVE);
    JsResult confirm = new JsResult(receiver);
    chrome(web).onJsConfirm(web, PortalPolicy.CUSTOMER, "Delete?", confirm);
    // The negative button cancels the confirm result. Alert and prompt each confirm once, giving
    // [true, true].
    press(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(shadowOf(confirm).wasCancelled());
    JsPromptResult prompt = new JsPromptResult(receiver);
    chrome(web).onJsPrompt(web, PortalPolicy.CUSTOMER, "Name?", "Ada", prompt);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(List.of(true, true), answers);
    // The prompt is confirmed with its default value untouched, so the page receives "Ada".
    assertEquals("Ada", prompt.getStringResult());
    boolean[] denied = {false};
    // Even the trusted origin asking for video capture is denied, and grant throws so any grant
    // fails the test.
    chrome(web).onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(PortalPolicy.CUSTOMER); }
      @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
      @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  private static WebResourceError failure() {
    return new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "offline"; }
    };
  }

  private static WebResourceResponse status(int code) {
    return new WebResourceResponse("text/html", "UTF-8", code, "Status", null, null);
  }

  @Test public void loadFailuresShowErrorPanelAndRetryReloads() {
    MainActivity activity = start();
    WebView web = open(activity, "Official  ");
    WebViewClient client = client(web);
    // Neither a failed subresource nor a main-frame 404 shows the error panel. A main-frame
    // network error does.
    client.onReceivedError(web, request("https://www.portal.example/a.js", false, false), failure());
    client.onReceivedHttpError(web, request(PortalPolicy.OFFICIAL, true, false), status(404));
    assertNull(text(activity, "Sake gwadawa"));
    client.onReceivedError(web, request(PortalPolicy.OFFICIAL, true, false), failure());
    assertEquals("Ba a ha\u0257u ba", text(activity, "Ba a ha").getText().toString());
    web.loadUrl("https://elsewhere.example/");
    // Retry reloads the section URL even though the view had moved elsewhere, and hides the panel.
    click(activity, "Sake gwadawa");
    assertEquals(PortalPolicy.OFFICIAL, shadowOf(web).getLastLoadedUrl());
    assertNull(text(activity, "Sake gwadawa"));
    // A main-frame 503 shows a panel, and an SSL error cancels the handler and shows its own
    // panel.
    client.onReceivedHttpError(web, request(PortalPolicy.OFFICIAL, true, false), status(503));
    assertTrue(text(activity, "Shafin bai") != null);
    client.onPageStarted(web, PortalPolicy.OFFICIAL, null);
    boolean[] cancelled = {false};
    client.onReceivedSslError(web, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, null);
    assertTrue(cancelled[0]);
    assertTrue(text(activity, "Ba a tabbatar") != null);
  }

  @Test public void rendererCrashRetryBuildsNewWebView() {
    MainActivity activity = start();
    WebView web = open(activity, "Customer  ");
    // Returning true reports the renderer loss as handled. The view is destroyed and removed, and
    // retry builds a new one that loads the section URL.
    assertTrue(client(web).onRenderProcessGone(web, null));
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNull(web(activity));
    click(activity, "Sake gwadawa");
    WebView next = web(activity);
    assertNotSame(web, next);
    assertEquals(PortalPolicy.CUSTOMER, shadowOf(next).getLastLoadedUrl());
  }

  @Test public void startDeletesStaleFilesAndRecreationKeepsChooserCounter() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File export = new File(app.getCacheDir(), "aaj-export-1.tmp");
    assertTrue(export.createNewFile());
    File capture = CameraCaptureProvider.files(app).create();
    // Setup deletes the stale export file and the capture file, both created before the activity
    // started.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    assertFalse(export.exists());
    assertFalse(capture.exists());
    // Request codes run 100 and 101. The second chooser comes after recreate(), which shows that
    // the counter survives recreation, and the saved section gives the recreated activity its
    // WebView.
    for (int request = 100; request < 102; request++) {
      WebView web = request == 100 ? open(controller.get(), "Customer  ") : web(controller.recreate().get());
      chrome(web).onShowFileChooser(web, uris -> { }, new FileChooser(false, false, "application/pdf"));
      assertEquals(request, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
    }
  }
}
