/*
 * Hosts one WebView portal with two sections, customer and official, opened from a welcome screen
 * or restored from preferences, and every page load is first checked with PortalPolicy. The
 * WebView client keeps navigation inside trusted pages and sends other links to outside apps. Each
 * page start or renderer crash resets the shared per-page state: the pending file chooser, camera
 * capture files, any download in progress and the message port. After a trusted page finishes
 * loading, a bundled script is injected and a message channel is handed to the page, which can
 * then ask for printing or send a base64 file as begin, chunk and end messages. Finished saves and
 * file choices come back through onActivityResult, matched by request code, and only then are the
 * temp file or chooser callback released.
 */
package ng.com.aajdnltd.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
  /**
   * Request code for the save-document dialog. It stays below 100, so it never equals a chooser
   * code, which always lies between 100 and 65000.
   */
  private static final int SAVE_FILE = 11;
  private static final int GREEN = Color.rgb(7, 60, 45);
  private static final int INK = Color.rgb(21, 53, 40);
  /**
   * Upper bound of 16,777,216 bytes, checked against both the announced download size and the
   * running count of received bytes.
   */
  private static final int MAX_DOWNLOAD = 16 * 1024 * 1024;
  private LinearLayout root, error;
  private FrameLayout content;
  private ProgressBar progress;
  private WebView web;
  private ValueCallback<Uri[]> fileChooser;
  private Uri cameraUri;
  private TextView heading;
  /**
   * section holds "customer" or "official" as derived from the last accepted URL, and is empty
   * until a page opens. lastGoodUrl is the last trusted URL that finished loading without an error
   * and serves as the retry target.
   */
  private String bridge, section = "", lastGoodUrl = "", downloadName;
  /**
   * chooserRequest is -1 whenever no file chooser is pending. nextChooserRequest is stored in the
   * saved state so a recreated activity keeps counting instead of reusing earlier codes.
   */
  private int nextChooserRequest = 100, chooserRequest = -1;
  private String chooserPage;
  private String downloadMime;
  private File downloadFile;
  private FileOutputStream downloadStream;
  private WebMessagePort nativePort;
  /**
   * expectedBytes is the size announced by download-begin. receivedBytes counts decoded bytes
   * written since then.
   */
  private int expectedBytes, receivedBytes;
  /**
   * Set by showError and cleared in onPageStarted. While it is set, a finished load is not
   * recorded, the bridge is not connected and file choosers are refused.
   */
  private boolean failed;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted for 60 seconds when a download begins and removed on download-end or cancel. If it
   * fires, the partial temp file is deleted and the page is told the download finished.
   */
  private final Runnable downloadTimeout = () -> { cancelDownload(); toast("An soke sauke fayil. Sake gwadawa."); };

  @SuppressWarnings("deprecation")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Restores the request counter so codes keep advancing across recreation.
    if (state != null) nextChooserRequest = state.getInt("nextChooserRequest", 100);
    // Capture files and exported temp files left by an earlier run are deleted at start. Exports
    // carry the same prefix that createTempFile uses in receive. listFiles returns null on an I/O
    // error, hence the check.
    clearCaptureFiles();
    File[] staleExports = getCacheDir().listFiles((dir, name) -> name.startsWith("aaj-export-"));
    if (staleExports != null) for (File old : staleExports) old.delete();
    WebView.setWebContentsDebuggingEnabled(false);
    CookieManager.getInstance().setAcceptCookie(true);
    // If the asset cannot be read, bridge becomes empty and connectBridge skips injection, so
    // pages load without the native channel.
    try (InputStream in = getAssets().open("native-bridge.js")) {
      bridge = new String(readAll(in), StandardCharsets.UTF_8);
    } catch (IOException ignored) { bridge = ""; }
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(GREEN);
    // Pads the root by system bars, display cutout and keyboard insets so the bar and page stay
    // visible. API 30 and later use typed insets; older versions use the deprecated getters, which
    // is why onCreate suppresses deprecation warnings.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(6), 0, dp(6), 0);
    Button back = smallButton("\u2039", "Komawa baya / Back");
    back.setOnClickListener(v -> back());
    bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    heading = text("AAJDNLTD", 17, Color.WHITE, true);
    bar.addView(heading, new LinearLayout.LayoutParams(0, dp(52), 1));
    heading.setGravity(Gravity.CENTER_VERTICAL);
    Button section = smallButton("\u21C4", "Sauya sashi / Switch section");
    section.setOnClickListener(v -> chooseSection());
    bar.addView(section, new LinearLayout.LayoutParams(dp(48), dp(48)));
    Button more = smallButton("\u22EE", "Settings and tools");
    more.setOnClickListener(v -> showMenu(v));
    bar.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
    root.addView(bar);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
    content = new FrameLayout(this);
    content.setBackgroundColor(Color.rgb(245, 247, 241));
    // Height 0 with weight 1 gives the content frame all space left below the bar and progress
    // line.
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    setContentView(root);
    // From API 33 the back gesture goes through the dispatcher to back(); older versions reach it
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    // Only the two known values reopen a section. Anything else, including the empty default,
    // shows the welcome screen.
    String saved = getPreferences(MODE_PRIVATE).getString("section", "");
    if ("customer".equals(saved) || "official".equals(saved)) openSection(saved);
    else showWelcome();
  }

  /**
   * Converts dp to pixels, rounded to the nearest pixel. For example, at density 2.75, dp(48) is
   * 48 × 2.75 + 0.5 = 132.5, which truncates to 132.
   */
  private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }

  private TextView text(String value, int sizeSp, int color, boolean bold) {
    TextView text = new TextView(this);
    text.setText(value);
    text.setTextSize(sizeSp);
    text.setTextColor(color);
    if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return text;
  }

  private Button smallButton(String value, String description) {
    Button button = new Button(this);
    button.setText(value);
    button.setTextSize(24);
    button.setTextColor(Color.WHITE);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setPadding(0, 0, 0, 0);
    button.setMinWidth(0);
    button.setContentDescription(description);
    return button;
  }

  private GradientDrawable background(int color) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(18));
    return shape;
  }

  /**
   * Full-width, wrap-height green button with a 16dp top margin that runs the given Runnable on
   * click.
   */
  private Button action(String label, Runnable listener) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(17);
    button.setTextColor(Color.WHITE);
    button.setBackground(background(GREEN));
    button.setPadding(dp(16), dp(18), dp(16), dp(18));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(16);
    button.setLayoutParams(params);
    button.setOnClickListener(v -> listener.run());
    return button;
  }

  /**
   * Builds the first-run choice screen. Each of its two buttons calls openSection, which creates
   * the WebView the first time and replaces this panel with it.
   */
  private void showWelcome() {
    content.removeAllViews();
    progress.setVisibility(View.GONE);
    heading.setText("AAJDNLTD");
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_VERTICAL);
    panel.setPadding(dp(28), dp(30), dp(28), dp(36));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.mipmap.ic_launcher);
    panel.addView(logo, new LinearLayout.LayoutParams(dp(84), dp(84)));
    TextView brand = text("JAMI\u2019USSHIFA", 13, GREEN, true);
    brand.setPadding(0, dp(24), 0, dp(12));
    panel.addView(brand);
    panel.addView(text("Barka da zuwa.\nZa\u0253i sashinka.", 32, INK, true));
    TextView copy = text("Wuri \u0257aya. Customer da Official.\nZa mu tuna za\u0253inka a wannan app.", 16, Color.DKGRAY, false);
    copy.setPadding(0, dp(18), 0, dp(18));
    panel.addView(copy);
    panel.addView(action("Customer  \u2192", () -> openSection("customer")));
    panel.addView(action("Official  \u2192", () -> openSection("official")));
    TextView note = text("Official yana bu\u0199atar code da account na kamfani.\nCustomer zai iya signup ko shiga account.", 13, Color.DKGRAY, false);
    note.setPadding(0, dp(24), 0, 0);
    panel.addView(note);
    scroll.addView(panel);
    content.addView(scroll);
  }

  private void chooseSection() {
    new AlertDialog.Builder(this)
      .setTitle("Za\u0253i sashi / Switch section")
      .setItems(new String[] { "Customer", "Official" },
        (dialog, which) -> {
          // Index 0 is the first item, Customer.
          String target = which == 0 ? "customer" : "official";
          // Choosing the section already shown in a live WebView does nothing. Any other choice
          // asks for confirmation before leaving the page.
          if (target.equals(section) && web != null) return;
          confirmNavigate(() -> openSection(target));
        })
      .setNegativeButton("Rufe / Close", null)
      .show();
  }

  /**
   * Without a WebView there is no typed input to lose, so the action runs at once. Otherwise it
   * runs only after the user continues.
   */
  private void confirmNavigate(Runnable action) {
    if (web == null) { action.run(); return; }
    new AlertDialog.Builder(this)
      .setTitle("Sauya shafi?")
      .setMessage("Ajiye duk bayanan da kake rubutawa kafin ka ci gaba.")
      .setPositiveButton("Ci gaba / Continue", (dialog, which) -> action.run())
      .setNegativeButton("Dawo / Stay", null)
      .show();
  }

  private void openSection(String target) {
    // Clearing lastGoodUrl keeps currentPageUrl from returning a page of the old section if the
    // new load fails.
    lastGoodUrl = "";
    openPage("customer".equals(target) ? PortalPolicy.CUSTOMER
      : PortalPolicy.OFFICIAL);
  }

  /**
   * Picks the page to retry or share. It returns the current URL if trusted, else lastGoodUrl if
   * trusted and in the same section, else that section's entry page. For example, with section
   * "official", a failed untrusted current URL and a customer lastGoodUrl, the section check fails
   * and the official entry page is returned.
   */
  private String currentPageUrl() {
    String url = web == null ? null : web.getUrl();
    if (PortalPolicy.trusted(url)) return url;
    if (PortalPolicy.trusted(lastGoodUrl)
      && PortalPolicy.section(lastGoodUrl).equals(section)) return lastGoodUrl;
    return "official".equals(section) ? PortalPolicy.OFFICIAL
      : PortalPolicy.CUSTOMER;
  }

  /**
   * Supplies the version shown in the settings title and the user-agent suffix, or "Preview" when
   * package info is missing.
   */
  private String appVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
      return "Preview";
    }
  }

  /**
   * Untrusted URLs are dropped without feedback. The section is stored before loading, so a
   * restart reopens it even if this load fails. The WebView is built once and reused until a
   * renderer crash clears it.
   */
  private void openPage(String url) {
    if (!PortalPolicy.trusted(url)) return;
    section = PortalPolicy.section(url);
    getPreferences(MODE_PRIVATE).edit().putString("section", section).apply();
    if (web == null) {
      web = makeWebView();
      content.removeAllViews();
      content.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    clearError();
    heading.setText("AAJDNLTD \u00B7 " + ("customer".equals(section) ? "Customer" : "Official"));
    web.loadUrl(url);
  }

  private WebView makeWebView() {
    WebView next = new WebView(this);
    WebSettings settings = next.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Appends a marker and the app version to the default user agent so served pages can tell they
    // run inside the app.
    settings.setUserAgentString(settings.getUserAgentString() + " AAJDNLTDNative/"
      + appVersion() + " Android");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(next, false);
    next.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are left to the WebView unchanged.
        if (!request.isForMainFrame()) return false;
        String url = request.getUrl().toString();
        // Trusted URLs stay in the app unless their path contains /downloads/. Those, like
        // untrusted links, are handled outside.
        if (PortalPolicy.trusted(url) && !url.contains("/downloads/")) return false;
        // Only user-initiated navigations are opened externally. A redirect without a gesture is
        // blocked and a toast shown.
        if (request.hasGesture()) external(request.getUrl());
        else toast("Bu\u0257e wannan link daga menu na browser.");
        return true;
      }

      // A new main page invalidates everything tied to the old one. A running download is aborted,
      // the file chooser is answered with null, capture files are removed and the old page's port
      // is closed.
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        failed = false;
        clearError();
        if (downloadStream != null) cancelDownload();
        releaseFileChooser();
        clearCaptureFiles();
        closePort();
        progress.setVisibility(View.VISIBLE);
      }

      // Cookies are flushed on every finish. Failed loads and untrusted URLs do not update
      // lastGoodUrl or section and get no bridge.
      @Override public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
        if (failed || !PortalPolicy.trusted(url)) return;
        lastGoodUrl = url;
        section = PortalPolicy.section(url);
        getPreferences(MODE_PRIVATE).edit().putString("section", section).apply();
        heading.setText("AAJDNLTD \u00B7 "
          + ("customer".equals(section) ? "Customer" : "Official"));
        connectBridge(view, url);
      }

      // Only main-frame failures replace the page with the error panel; failed subresources are
      // ignored.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) showError("Ba a ha\u0257u ba",
          "Duba internet \u0257inka, sannan sake gwadawa. Ba a sake tura "
          + "order ko biyan ku\u0257i ta atomatik ba.");
      }

      // Only 5xx statuses on the main frame count as errors. Other HTTP errors leave the page as
      // served.
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame() && response.getStatusCode() >= 500)
          showError("Shafin bai shirya ba", "Jira ka\u0257an sannan sake gwadawa.");
      }

      // The load is cancelled rather than continued past the certificate error.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        showError("Ba a tabbatar da ha\u0257in ba", "Ha\u0257in HTTPS bai inganta ba. "
          + "Duba lokaci da internet na wayarka.");
      }

      // After a renderer crash the WebView cannot be used, so its state is released, it is
      // destroyed and web is nulled. Returning true keeps the app running. Retry then reaches
      // openPage, which builds a fresh WebView because web is null.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (downloadStream != null) cancelDownload();
        releaseFileChooser();
        clearCaptureFiles();
        closePort();
        content.removeView(view);
        view.destroy();
        web = null;
        showError("App na bu\u0199atar sake bu\u0257ewa", "Danna sake gwadawa. Bayanan da aka riga "
          + "aka ajiye suna nan.");
        return true;
      }
    });
    next.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Any earlier pending callback is answered with null first. The request is refused when it
        // comes from a replaced WebView, a failed page or an untrusted page.
        releaseFileChooser();
        if (view != web || failed || !PortalPolicy.trusted(view.getUrl())) {
          callback.onReceiveValue(null);
          return true;
        }
        fileChooser = callback;
        chooserPage = view.getUrl();
        // Codes wrap from above 65000 back to 100. A result carrying an older code no longer
        // equals chooserRequest, so onActivityResult ignores it.
        if (nextChooserRequest > 65000) nextChooserRequest = 100;
        chooserRequest = nextChooserRequest++;
        String[] types = params.getAcceptTypes();
        boolean multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        // The camera is used only when CaptureFiles.wantsCamera approves, given the capture flag,
        // single-file mode and accept types. If launchCamera fails, the document picker is opened
        // instead.
        boolean wantsCamera = CaptureFiles.wantsCamera(
          params.isCaptureEnabled(), params.getMode() == FileChooserParams.MODE_OPEN, types);
        if (wantsCamera && launchCamera()) return true;
        launchDocumentPicker(types, multiple);
        return true;
      }

      // Page alerts, confirms and prompts are shown as native dialogs. Every exit, including
      // backing out of the dialog, confirms or cancels the result so the page script resumes.
      @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
          .setPositiveButton("OK", (d, w) -> result.confirm())
          .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }

      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
          .setPositiveButton("OK", (d, w) -> result.confirm())
          .setNegativeButton("Cancel", (d, w) -> result.cancel())
          .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }

      @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(MainActivity.this);
        input.setText(defaultValue);
        new AlertDialog.Builder(MainActivity.this).setMessage(message).setView(input)
          .setPositiveButton("OK", (d, w) -> result.confirm(input.getText().toString()))
          .setNegativeButton("Cancel", (d, w) -> result.cancel())
          .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }

      // Every page request for device resources such as camera or microphone is denied.
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

      // Only gesture-initiated popups get a window. The child WebView never shows a page: its
      // first navigation is loaded in the source view if trusted, or opened externally otherwise,
      // and the child is then destroyed. The 15-second delayed destroy covers a child that never
      // navigates; RuntimeException is caught in case it was already destroyed.
      @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean gesture, Message message) {
        if (!gesture) return false;
        WebView child = new WebView(MainActivity.this);
        child.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView popup, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (PortalPolicy.trusted(url)) source.loadUrl(url);
            else external(request.getUrl());
            handler.post(popup::destroy);
            return true;
          }
        });
        ((WebView.WebViewTransport) message.obj).setWebView(child);
        message.sendToTarget();
        handler.postDelayed(() -> {
          try { child.destroy(); } catch (RuntimeException ignored) { }
        }, 15000);
        return true;
      }
    });
    // https downloads are handed to an outside app. Any other scheme only gets a toast, since
    // files from the page are expected to arrive through the bridge.
    next.setDownloadListener((url, userAgent, disposition, mimetype, length) -> {
      if (url.startsWith("https://")) external(Uri.parse(url));
      else toast("Yi amfani da ma\u0253allin Download na rahoton. Idan bai yi ba, bu\u0257e a browser.");
    });
    return next;
  }

  /**
   * Injects the bridge script, and once it has run, checks that this WebView is still current and
   * its origin unchanged. It then creates a channel, keeps port 0 for native messages and posts
   * port 1 to the page, restricted to the injected origin. Incoming messages are handled only
   * while that port is current and the page is still trusted.
   */
  private void connectBridge(WebView loaded, String url) {
    closePort();
    if (bridge.isEmpty()) return;
    String injectedOrigin = PortalPolicy.origin(url);
    loaded.evaluateJavascript(bridge, ignored -> {
      if (web != loaded || !injectedOrigin.equals(PortalPolicy.origin(loaded.getUrl()))) return;
      WebMessagePort[] ports = loaded.createWebMessageChannel();
      nativePort = ports[0];
      nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override public void onMessage(WebMessagePort port, WebMessage message) {
          if (port == nativePort && PortalPolicy.trusted(loaded.getUrl()))
            receive(message.getData());
        }
      });
      loaded.postWebMessage(new WebMessage("AAJDNLTD_NATIVE_PORT_V1", new WebMessagePort[] { ports[1] }),
        Uri.parse(injectedOrigin));
    });
  }

  /**
   * Dispatches one JSON message from the page by its type; unknown types do nothing. The
   * 3,100,000-character bound sits just above printHtml's 3,000,000-character HTML limit to allow
   * for the JSON wrapper. Any exception, including bad JSON, a size breach or a failed write,
   * cancels the download and shows a toast.
   */
  private void receive(String raw) {
    try {
      if (raw == null || raw.length() > 3_100_000) return;
      JSONObject message = new JSONObject(raw);
      switch (message.optString("type")) {
        case "print":
          printHtml(message.getString("html")); break;
        case "download-begin":
          // A second begin while a temp file exists is ignored, so only one download runs at a
          // time.
          if (downloadFile != null) return;
          expectedBytes = message.getInt("size");
          if (expectedBytes < 0 || expectedBytes > MAX_DOWNLOAD) throw new IOException("Size");
          downloadName = PortalPolicy.filename(message.optString("name"));
          downloadMime = message.optString("mime", "application/octet-stream");
          // The MIME type must be a single type/subtype made of letters, digits, dot, plus or
          // minus. Anything else falls back to octet-stream.
          if (!downloadMime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) downloadMime = "application/octet-stream";
          // The prefix matches the startup cleanup, so a file left by a killed process is removed
          // on the next launch.
          downloadFile = File.createTempFile("aaj-export-", ".tmp", getCacheDir());
          downloadStream = new FileOutputStream(downloadFile);
          receivedBytes = 0;
          handler.postDelayed(downloadTimeout, 60_000);
          break;
        case "download-chunk":
          // Each chunk may hold at most 40,000 base64 characters, which decode to about 30,000
          // bytes.
          if (downloadStream == null || message.optString("data").length() > 40_000)
            throw new IOException("Chunk");
          byte[] bytes = Base64.decode(message.getString("data"), Base64.DEFAULT);
          receivedBytes += bytes.length;
          // For example, begin announces 100 bytes; chunks decoding to 60 and then 50 bytes bring
          // the total to 110, which exceeds 100, so the download is cancelled before the second
          // write.
          if (receivedBytes > expectedBytes || receivedBytes > MAX_DOWNLOAD)
            throw new IOException("Overflow");
          downloadStream.write(bytes);
          break;
        case "download-end":
          // The total must match the announced size exactly. The stream is closed and the timeout
          // removed, but downloadFile is kept until the SAVE_FILE result is handled.
          if (downloadStream == null || receivedBytes != expectedBytes)
            throw new IOException("Incomplete");
          downloadStream.close();
          downloadStream = null;
          handler.removeCallbacks(downloadTimeout);
          startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(downloadMime).putExtra(Intent.EXTRA_TITLE, downloadName), SAVE_FILE);
          break;
        case "download-cancel":
          cancelDownload();
          break;
      }
    } catch (Exception ignored) {
      cancelDownload();
      toast("Ba a ajiye fayil ba. Sake gwadawa ko bu\u0257e a browser.");
    }
  }

  /**
   * Renders the page-supplied HTML in a separate off-screen WebView with JavaScript and navigation
   * disabled. The base URL is the current page's origin so relative links resolve. Once loaded it
   * starts a print job, polls it every 1.5 seconds and destroys the WebView when the job
   * completes, is cancelled, fails, or the activity is destroyed.
   */
  private void printHtml(String html) {
    if (web == null || html.length() > 3_000_000) return;
    WebView printable = new WebView(this);
    printable.getSettings().setJavaScriptEnabled(false);
    printable.getSettings().setAllowFileAccess(false);
    printable.getSettings().setAllowContentAccess(false);
    printable.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    printable.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }

      @Override public void onPageFinished(WebView view, String url) {
        PrintJob job = ((PrintManager) getSystemService(PRINT_SERVICE)).print(
          "AAJDNLTD report", view.createPrintDocumentAdapter("AAJDNLTD report"),
          new PrintAttributes.Builder().build());
        Runnable stop = new Runnable() {
          @Override public void run() {
            if (job.isCompleted() || job.isCancelled() || job.isFailed() || isDestroyed()) {
              printable.destroy();
            } else handler.postDelayed(this, 1500);
          }
        };
        handler.postDelayed(stop, 1500);
      }
    });
    printable.loadDataWithBaseURL(PortalPolicy.origin(web.getUrl()) + "/",
      html, "text/html", "UTF-8", null);
  }

  /**
   * Safe to call repeatedly. It stops the timeout, closes and deletes the temp file and tells the
   * page "download-finished". It also runs after a successful save, so the page gets this message
   * either way. RuntimeException is caught in case the port is already closed.
   */
  private void cancelDownload() {
    handler.removeCallbacks(downloadTimeout);
    try { if (downloadStream != null) downloadStream.close(); } catch (IOException ignored) { }
    downloadStream = null;
    if (downloadFile != null) downloadFile.delete();
    downloadFile = null;
    if (nativePort != null) {
      try { nativePort.postMessage(new WebMessage("download-finished")); }
      catch (RuntimeException ignored) { }
    }
  }

  private void closePort() {
    if (nativePort != null) {
      nativePort.close();
      nativePort = null;
    }
  }

  private void clearError() {
    if (error != null) content.removeView(error);
    error = null;
  }

  /**
   * Sets failed and lays the panel over the WebView in the content frame. Retry calls openPage
   * with currentPageUrl, and openPage removes the panel through clearError.
   */
  private void showError(String title, String detail) {
    failed = true;
    progress.setVisibility(View.GONE);
    clearError();
    error = new LinearLayout(this);
    error.setOrientation(LinearLayout.VERTICAL);
    error.setGravity(Gravity.CENTER);
    error.setPadding(dp(28), dp(28), dp(28), dp(28));
    error.setBackgroundColor(Color.rgb(245, 247, 241));
    error.addView(text(title, 25, INK, true));
    TextView description = text(detail, 16, Color.DKGRAY, false);
    description.setPadding(0, dp(14), 0, dp(16));
    error.addView(description);
    error.addView(action("Sake gwadawa / Retry",
      () -> openPage(currentPageUrl())));
    content.addView(error, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  /**
   * Only http, https, tel and mailto links leave the app; any other scheme only gets a toast. The
   * BROWSABLE category limits the target to apps that accept browser links.
   */
  private void external(Uri uri) {
    String scheme = uri.getScheme();
    if (!"https".equals(scheme) && !"http".equals(scheme)
      && !"tel".equals(scheme) && !"mailto".equals(scheme)) {
      toast("Ba a goyi bayan wannan link ba.");
      return;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException ignored) {
      toast("Ba a samu app da zai bu\u0257e link ba.");
    }
  }

  /**
   * Item ids 1 to 5 map to the switch cases below. Print asks the page to run window.print(), and
   * Reload confirms before reloading currentPageUrl.
   */
  private void showMenu(View anchor) {
    PopupMenu menu = new PopupMenu(this, anchor);
    menu.getMenu().add(0, 1, 0, "Settings / Game da app");
    menu.getMenu().add(0, 2, 1, "Print / Save PDF");
    menu.getMenu().add(0, 3, 2, "Bu\u0257e a browser");
    menu.getMenu().add(0, 4, 3, "Sake lodawa / Reload");
    menu.getMenu().add(0, 5, 4, "Share install link");
    menu.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case 1:
          new AlertDialog.Builder(this)
            .setTitle("AAJDNLTD " + appVersion())
            .setMessage("\u2713 An riga an install wannan app.\n\nCustomer da Official a wuri \u0257aya. "
              + "Yi amfani da Settings na sashinka domin account.\n\nWannan sigar "
              + "farko ce. Ayyukan kasuwanci suna bu\u0199atar internet.")
            .setPositiveButton("Install / QR / Updates",
              (d, w) -> external(Uri.parse(PortalPolicy.INSTALL)))
            .setNeutralButton("Share link", (d, w) -> share())
            .setNegativeButton("Rufe", null).show();
          return true;
        case 2:
          if (web != null) web.evaluateJavascript("window.print()", null);
          return true;
        case 3: external(Uri.parse(currentPageUrl())); return true;
        case 4:
          if (web != null) confirmNavigate(() -> openPage(currentPageUrl()));
          return true;
        case 5: share(); return true;
      }
      return true;
    });
    menu.show();
  }

  private void share() {
    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, "AAJDNLTD \u00B7 Customer & Official\n" + PortalPolicy.INSTALL),
      "Share AAJDNLTD"));
  }

  /**
   * Goes back in page history only when no error panel is shown. Otherwise the task moves to the
   * background instead of finishing the activity.
   */
  private void back() {
    if (web != null && web.canGoBack() && error == null) web.goBack();
    else moveTaskToBack(true);
  }

  /**
   * A chooser result is applied only if a callback is pending and the same trusted, non-failed
   * page that asked is still shown at the same URL.
   */
  private boolean chooserPageActive() {
    return fileChooser != null && web != null && !failed
      && PortalPolicy.trusted(web.getUrl()) && chooserPage != null
      && chooserPage.equals(web.getUrl());
  }

  /**
   * Accepts all types by default and adds EXTRA_MIME_TYPES only when the first accept entry
   * contains "/". Entries such as ".pdf" therefore leave the picker open to every type.
   */
  private void launchDocumentPicker(String[] types, boolean multiple) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*");
    if (types != null && types.length > 0 && types[0] != null && types[0].contains("/"))
      intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    try {
      startActivityForResult(intent, chooserRequest);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      releaseFileChooser();
      toast("Ba a samu file picker ba.");
    }
  }

  /**
   * Creates a capture file through CameraCaptureProvider and grants the camera app read and write
   * access to its URI, both through ClipData and through flags. On failure finishCamera(false)
   * discards the file and false is returned so the caller opens the picker.
   */
  private boolean launchCamera() {
    try {
      String name = CameraCaptureProvider.files(this).create().getName();
      cameraUri = CameraCaptureProvider.uri(name);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
      intent.setClipData(ClipData.newRawUri("AAJDNLTD camera photo", cameraUri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      startActivityForResult(intent, chooserRequest);
      return true;
    } catch (ActivityNotFoundException | SecurityException | IOException ignored) {
      finishCamera(false);
      toast("Camera bai samu ba. Za\u0253i hoto daga Gallery.");
      return false;
    }
  }

  private void revokeCamera(Uri uri) {
    try { revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
      | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
    catch (SecurityException ignored) { }
  }

  /**
   * Clears cameraUri before finishing, so a second call does nothing. keep decides whether
   * CaptureFiles retains the file; permissions are revoked either way.
   */
  private void finishCamera(boolean keep) {
    Uri uri = cameraUri;
    cameraUri = null;
    if (uri != null) {
      CameraCaptureProvider.files(this).finish(uri.getLastPathSegment(), keep);
      revokeCamera(uri);
    }
  }

  /**
   * Removes every capture file CaptureFiles lists and revokes any URI grant for it.
   */
  private void clearCaptureFiles() {
    CaptureFiles files = CameraCaptureProvider.files(this);
    for (String name : files.names()) {
      revokeCamera(CameraCaptureProvider.uri(name));
      files.finish(name, false);
    }
  }

  /**
   * Requires isJpeg to accept the name, then decodes only the header. Setting inJustDecodeBounds
   * avoids allocating pixels. An empty or truncated capture yields zero dimensions and is
   * rejected.
   */
  private boolean validCameraPhoto() {
    if (cameraUri == null
      || !CameraCaptureProvider.files(this).isJpeg(cameraUri.getLastPathSegment())) return false;
    try {
      File file = CameraCaptureProvider.files(this)
        .resolve(cameraUri.getLastPathSegment(), false);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      return options.outWidth > 0 && options.outHeight > 0
        && "image/jpeg".equals(options.outMimeType);
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Fields are cleared before the callback runs, so a reentrant call finds nothing pending. The
   * pending callback always receives null here.
   */
  private void releaseFileChooser() {
    ValueCallback<Uri[]> pending = fileChooser;
    fileChooser = null;
    chooserRequest = -1;
    chooserPage = null;
    finishCamera(false);
    if (pending != null) pending.onReceiveValue(null);
  }

  @Override public void onBackPressed() { back(); }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Results for stale codes, or results arriving after the chooser was released, fall through
    // without touching the callback.
    if (request == chooserRequest && fileChooser != null) {
      if (!chooserPageActive()) {
        releaseFileChooser();
        return;
      }
      Uri[] selected = null;
      // A pending cameraUri means this result came from the camera. The photo is kept only if the
      // camera reported success and the file checks out.
      if (cameraUri != null) {
        selected = result == RESULT_OK && validCameraPhoto() ? new Uri[] { cameraUri } : null;
        if (result == RESULT_OK && selected == null)
          toast("Ba a samu cikakken hoton ba. Sake \u0257auka ko za\u0253i Gallery.");
        finishCamera(selected != null);
      } else if (result == RESULT_OK && data != null) {
        // A multiple selection arrives as ClipData and a single one in getData.
        if (data.getClipData() != null) {
          ClipData clip = data.getClipData();
          selected = new Uri[clip.getItemCount()];
          for (int i = 0; i < selected.length; i++) selected[i] = clip.getItemAt(i).getUri();
        } else if (data.getData() != null) selected = new Uri[] { data.getData() };
        if (selected != null) {
          for (Uri uri : selected) {
            // One bad entry rejects the whole selection: a null URI, a URI failing documentUri, or
            // a URI from this app's own capture provider.
            if (uri == null || !PortalPolicy.documentUri(uri.toString())
              || CameraCaptureProvider.ownsAuthority(uri.getAuthority())) {
              toast("Za\u0253i fayil daga file picker na wayarka.");
              selected = null;
              break;
            }
          }
        }
      }
      // Fields are cleared before the callback so the chooser counts as finished even if the page
      // opens another at once.
      ValueCallback<Uri[]> callback = fileChooser;
      fileChooser = null;
      chooserRequest = -1;
      chooserPage = null;
      callback.onReceiveValue(selected);
      return;
    }
    if (request == SAVE_FILE) {
      // A cancelled save, a missing target or an already cleared temp file discards the download.
      if (result != RESULT_OK || data == null || data.getData() == null || downloadFile == null) {
        cancelDownload();
        return;
      }
      Uri destination = data.getData();
      // The file is captured before the thread starts, since cancelDownload nulls downloadFile.
      File source = downloadFile;
      if (!PortalPolicy.documentUri(destination.toString())) {
        cancelDownload();
        toast("Za\u0253i wurin ajiye fayil daga file picker na wayarka.");
        return;
      }
      // The copy runs off the UI thread in 32 KB blocks. Mode "wt" truncates an existing target.
      // cancelDownload then runs back on the UI thread to delete the temp file and notify the
      // page, whether the copy succeeded or not.
      new Thread(() -> {
        boolean saved = false;
        try (InputStream input = new FileInputStream(source);
          OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
          if (output == null) throw new IOException("No destination");
          byte[] buffer = new byte[32 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          saved = true;
        } catch (IOException | SecurityException | IllegalArgumentException ignored) { }
        boolean complete = saved;
        runOnUiThread(() -> {
          cancelDownload();
          toast(complete ? "\u2713 An ajiye fayil / File saved"
            : "Ba a ajiye fayil ba. Sake gwadawa.");
        });
      }, "aaj-file-save").start();
    }
  }

  /**
   * Reads the stream to its end in 8 KB blocks and returns all bytes.
   */
  private byte[] readAll(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    return output.toByteArray();
  }

  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  /**
   * Cookies are flushed before pausing so a session survives the process being killed.
   */
  @Override protected void onPause() { CookieManager.getInstance().flush(); if (web != null) web.onPause(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putInt("nextChooserRequest", nextChooserRequest); super.onSaveInstanceState(state); }

  /**
   * The port is closed first, so cancelDownload has no port to notify. The chooser and capture
   * files are released before the WebView is destroyed.
   */
  @Override protected void onDestroy() {
    closePort(); cancelDownload(); releaseFileChooser(); clearCaptureFiles();
    if (web != null) { content.removeView(web); web.destroy(); web = null; }
    super.onDestroy();
  }
}
