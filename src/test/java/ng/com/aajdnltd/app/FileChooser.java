/*
 * Chooser parameters for tests: the mode comes from the multiple flag, the accept types and
 * capture flag are returned as given, and the title, filename hint and intent are null.
 */
package ng.com.aajdnltd.app;

import android.content.Intent;
import android.webkit.WebChromeClient;

/** The parameters that a page's file input hands to WebChromeClient.onShowFileChooser. */
final class FileChooser extends WebChromeClient.FileChooserParams {
  private final boolean multiple, capture;
  private final String[] accept;

  FileChooser(boolean multiple, boolean capture, String... accept) {
    this.multiple = multiple;
    this.capture = capture;
    this.accept = accept;
  }

  @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
  @Override public String[] getAcceptTypes() { return accept; }
  @Override public boolean isCaptureEnabled() { return capture; }
  @Override public CharSequence getTitle() { return null; }
  @Override public String getFilenameHint() { return null; }
  @Override public Intent createIntent() { return null; }
}
