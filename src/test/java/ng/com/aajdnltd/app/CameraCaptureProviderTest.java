/*
 * Tests the content provider that serves camera capture files. Before each test the provider's
 * static CaptureFiles is cleared and a fresh capture file is created, with its content Uri built
 * by CameraCaptureProvider.uri. The tests check that the provider serves that exact Uri and
 * nothing else. They also check which open modes it accepts, that writing stops after finish,
 * which authority strings it owns, and that it refuses insert, update, delete and attaching as an
 * exported provider that grants Uri permissions.
 */
package ng.com.aajdnltd.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureProviderTest {
  /**
   * The application's resolver, which routes capture Uris to the provider registered for its
   * authority.
   */
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  private Uri capture;

  @Before public void createCapture() throws Exception {
    ReflectionHelpers.setStaticField(CameraCaptureProvider.class, "captures", null);
    // The capture Uri is built from the name create() chose, so it is a name the provider accepts.
    capture = CameraCaptureProvider.uri(
      CameraCaptureProvider.files(RuntimeEnvironment.getApplication()).create().getName());
  }

  private ContentProvider provider() {
    // Gets the in-process provider object so its methods can be called directly and their
    // exceptions observed.
    return resolver.acquireContentProviderClient(CameraCaptureProvider.AUTHORITY).getLocalContentProvider();
  }

  @Test public void nameRefusesAnyOtherUri() {
    String path = capture.getPath();
    // Each variant changes one part of the valid Uri: the authority, a query, a fragment, an extra
    // leading segment, a trailing slash, or a name that is not a capture name. Every one must fail
    // with FileNotFoundException.
    for (String uri : new String[] {
        "content://other.authority" + path, "content://" + CameraCaptureProvider.AUTHORITY + path + "?a=1",
        "content://" + CameraCaptureProvider.AUTHORITY + path + "#a", "content://" + CameraCaptureProvider.AUTHORITY + "/x" + path,
        "content://" + CameraCaptureProvider.AUTHORITY + path + "/", "content://" + CameraCaptureProvider.AUTHORITY + "/b.jpg" }) {
      assertThrows(uri, FileNotFoundException.class, () -> provider().openFile(Uri.parse(uri), "r"));
    }
  }

  @Test public void openFileTakesFiveModesAndWritesOnlyBeforeFinish() throws Exception {
    // These five modes open before finish, while append mode "wa" is refused.
    for (String mode : new String[] { "r", "w", "wt", "rw", "rwt" }) resolver.openFileDescriptor(capture, mode).close();
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(capture, "wa"));
    // finish(name, true) keeps the file but closes it to writing. After it, "w" fails while "r"
    // still opens the file, which is empty because nothing was written.
    CameraCaptureProvider.files(RuntimeEnvironment.getApplication()).finish(capture.getLastPathSegment(), true);
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(capture, "w"));
    try (ParcelFileDescriptor read = resolver.openFileDescriptor(capture, "r")) { assertTrue(read.getStatSize() == 0); }
  }

  @Test public void ownsAuthorityAcceptsUserPrefixOnly() {
    assertTrue(CameraCaptureProvider.ownsAuthority(CameraCaptureProvider.AUTHORITY));
    // A user-id prefix followed by "@" is accepted. Any other prefix and null are rejected.
    assertTrue(CameraCaptureProvider.ownsAuthority("10@" + CameraCaptureProvider.AUTHORITY));
    assertFalse(CameraCaptureProvider.ownsAuthority("x" + CameraCaptureProvider.AUTHORITY));
    assertFalse(CameraCaptureProvider.ownsAuthority(null));
  }

  @Test public void refusesChangesAndPublicEntries() {
    assertThrows(UnsupportedOperationException.class, () -> provider().insert(capture, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> provider().update(capture, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> provider().delete(capture, null, null));
    ProviderInfo exported = new ProviderInfo();
    exported.exported = true;
    exported.grantUriPermissions = true;
    // Attaching with exported and grantUriPermissions both set throws SecurityException. No other
    // combination is tested here.
    assertThrows(SecurityException.class,
      () -> new CameraCaptureProvider().attachInfo(RuntimeEnvironment.getApplication(), exported));
  }
}
