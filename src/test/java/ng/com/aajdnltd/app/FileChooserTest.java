/*
 * Drives the activity's file chooser through the customer section's chrome client and records
 * every answer the page gets in `answers`, where null means nothing. The document path starts
 * ACTION_OPEN_DOCUMENT. Results come from ClipData or a single data Uri, and file Uris, the app's
 * own capture Uris and answers arriving after the page changed are refused. The camera path starts
 * an image capture that writes to a CameraCaptureProvider Uri. The test writes bytes through the
 * resolver and then returns the result. Native graphics mode lets Bitmap.compress produce real
 * JPEG bytes.
 */
package ng.com.aajdnltd.app;

import static ng.com.aajdnltd.app.MainActivityTest.chrome;
import static ng.com.aajdnltd.app.MainActivityTest.open;
import static ng.com.aajdnltd.app.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileChooserTest {
  private MainActivity activity;
  private WebView web;
  /**
   * Every callback call is appended, null included, so tests read the last element.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  @Before public void openPage() {
    ReflectionHelpers.setStaticField(CameraCaptureProvider.class, "captures", null);
    activity = start();
    web = open(activity, "Customer  ");
  }

  private ShadowActivity.IntentForResult choose(FileChooser params) {
    // A true return means the activity took the callback and will answer later.
    assertTrue(chrome(web).onShowFileChooser(web, answers::add, params));
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private Uri[] pick(Intent result) {
    ShadowActivity.IntentForResult picker = choose(new FileChooser(true, false, "application/pdf"));
    // A null result stands for the user backing out, so it is sent as RESULT_CANCELED.
    shadowOf(activity).receiveResult(picker.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    return answers.get(answers.size() - 1);
  }

  private static Intent documents(String... uris) {
    Intent result = new Intent();
    // The first Uri creates the ClipData and the rest are added as items, matching a multi-select
    // result.
    result.setClipData(ClipData.newRawUri("", Uri.parse(uris[0])));
    for (int i = 1; i < uris.length; i++) result.getClipData().addItem(new ClipData.Item(Uri.parse(uris[i])));
    return result;
  }

  @Test public void documentPickerHandsChosenDocumentsToPage() {
    ShadowActivity.IntentForResult picker = choose(new FileChooser(true, false, "application/pdf"));
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertArrayEquals(new String[] { "application/pdf" }, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    String a = "content://com.android.providers.downloads.documents/document/1";
    String b = "content://com.android.providers.downloads.documents/document/2";
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, documents(a, b));
    assertArrayEquals(new Uri[] { Uri.parse(a), Uri.parse(b) }, answers.get(0));
  }

  @Test public void documentPickerRefusesCancelForeignAndOwnUris() {
    assertNull(pick(null));
    // Each refusal answers null. A file: Uri brings a toast, and so does one of the app's own
    // capture Uris passed as plain data instead of ClipData.
    assertNull(pick(documents("file:///sdcard/a.pdf")));
    assertEquals("Za\u0253i fayil daga file picker na wayarka.", ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    assertNull(pick(new Intent().setData(Uri.parse("content://" + CameraCaptureProvider.AUTHORITY + "/" + "a".repeat(32) + ".jpg"))));
    assertEquals("Za\u0253i fayil daga file picker na wayarka.", ShadowToast.getTextOfLatestToast());
    ShadowActivity.IntentForResult picker = choose(new FileChooser(false, false, "application/pdf"));
    // The page moves to another URL between the picker opening and its result. An otherwise
    // ordinary content Uri is then answered with null.
    shadowOf(web).pushEntryToHistory(PortalPolicy.CUSTOMER + "/other");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, documents("content://a/1"));
    assertNull(answers.get(answers.size() - 1));
  }

  private Uri camera() {
    Intent capture = choose(new FileChooser(false, true, "image/*")).intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // The capture intent must carry both read and write grants so the camera app can write to the
    // provider Uri.
    int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    assertEquals(grants, capture.getFlags() & grants);
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The output is the provider authority followed by 32 lowercase hex digits and ".jpg", the
    // same shape CaptureFiles.validName accepts.
    assertTrue(output.toString().matches("content://ng\\.com\\.aajdnltd\\.app\\.camera/[0-9a-f]{32}\\.jpg"));
    return output;
  }

  private void answerCamera(Uri output, byte[] photo) throws Exception {
    try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
      // With no bytes given, writes a real 4×3 JPEG at quality 90. Otherwise it writes the raw
      // bytes.
      if (photo == null) Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
      else stream.write(photo);
    }
    // A fresh intent with the same action finds the pending request, because intent matching
    // ignores extras such as the output Uri. The result carries no data, as cameras that write to
    // EXTRA_OUTPUT return.
    shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
  }

  @Test public void cameraPhotoReachesPageThroughProvider() throws Exception {
    Uri output = camera();
    answerCamera(output, null);
    assertArrayEquals(new Uri[] { output }, answers.get(0));
    ContentResolver resolver = activity.getContentResolver();
    // The provider reports the JPEG type and a row whose display name is the file name and whose
    // size exceeds 4 bytes.
    assertEquals("image/jpeg", resolver.getType(output));
    try (Cursor row = resolver.query(output, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(output.getLastPathSegment(), row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertTrue(row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 4);
    }
  }

  @Test public void cameraThatWritesNoJpegGivesNothing() throws Exception {
    Uri output = camera();
    // These six bytes pass the size and header checks that CaptureFilesTest applies to isJpeg. The
    // page still gets null and the file leaves names(), so acceptance takes more than those
    // checks.
    answerCamera(output, new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 0, 0 });
    assertNull(answers.get(0));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ba a samu cikakken hoton ba."));
    assertFalse(CameraCaptureProvider.files(activity).names().contains(output.getLastPathSegment()));
  }
}
