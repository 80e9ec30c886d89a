/*
 * Plain JUnit tests of CaptureFiles on a temporary folder, with no Android runtime. They cover the
 * names create() produces, the decision to offer the camera from chooser flags and accept types,
 * and the lifecycle of resolve, finish and names. They also cover the size and header bounds of
 * the JPEG check.
 */
package ng.com.aajdnltd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaptureFilesTest {
  @Rule public TemporaryFolder cache = new TemporaryFolder();

  @Test public void validNameIsExactlyWhatCreateMakes() throws IOException {
    // Each test builds its own CaptureFiles on the rule's folder, which is deleted after the test.
    CaptureFiles files = new CaptureFiles(cache.getRoot());
    assertTrue(CaptureFiles.validName(files.create().getName()));
    // The lengths are kept at 32 characters plus ".jpg", so each case fails on one rule only:
    // uppercase, a "../" prefix, or the .png extension.
    assertFalse(CaptureFiles.validName("A".repeat(32) + ".jpg"));
    assertFalse(CaptureFiles.validName("../" + "a".repeat(29) + ".jpg"));
    assertFalse(CaptureFiles.validName("a".repeat(32) + ".png"));
    assertFalse(CaptureFiles.validName(null));
  }

  @Test public void wantsCameraNeedsBothFlagsAndOnlyImageTypes() {
    // Entries may be comma-separated lists, and extensions match case-insensitively (.JPG). Null
    // and empty entries are skipped as long as some image type appears.
    assertTrue(CaptureFiles.wantsCamera(true, true, new String[] { "image/png, .JPG", null, "" }));
    assertTrue(CaptureFiles.wantsCamera(true, true, new String[] { ".jpeg" }));
    // A list that mixes images with PDF is refused, as are an empty entry alone, an empty array
    // and a null array. Both boolean flags must be true.
    assertFalse(CaptureFiles.wantsCamera(true, true, new String[] { "image/*,application/pdf" }));
    assertFalse(CaptureFiles.wantsCamera(true, true, new String[] { "" }));
    assertFalse(CaptureFiles.wantsCamera(true, true, new String[0]));
    assertFalse(CaptureFiles.wantsCamera(true, true, null));
    assertFalse(CaptureFiles.wantsCamera(false, true, new String[] { "image/*" }));
    assertFalse(CaptureFiles.wantsCamera(true, false, new String[] { "image/*" }));
  }

  @Test public void resolveForWriteEndsWithFinish() throws IOException {
    CaptureFiles files = new CaptureFiles(cache.getRoot());
    File kept = files.create(), dropped = files.create();
    // resolve(name, true) asks for write access, which works until finish.
    assertEquals(kept, files.resolve(kept.getName(), true));
    // finish(true) keeps the file, so reading still works but writing then throws.
    files.finish(kept.getName(), true);
    assertEquals(kept, files.resolve(kept.getName(), false));
    assertThrows(FileNotFoundException.class, () -> files.resolve(kept.getName(), true));
    // finish(false) deletes the file, and even a read resolve then fails.
    files.finish(dropped.getName(), false);
    assertFalse(dropped.exists());
    assertThrows(FileNotFoundException.class, () -> files.resolve(dropped.getName(), false));
    assertThrows(FileNotFoundException.class, () -> files.resolve("x.jpg", false));
    assertTrue(new File(kept.getParentFile(), "notes.txt").createNewFile());
    // names() lists only capture-named files, so the unrelated notes.txt and the deleted file are
    // absent.
    assertEquals(List.of(kept.getName()), files.names());
  }

  private static boolean jpeg(CaptureFiles files, byte[] head, long length) throws IOException {
    File file = files.create();
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(head); }
    // setLength extends the file with zero bytes or truncates it. Length 3 keeps just the three
    // header bytes, and MAX_BYTES makes a file of exactly the limit.
    try (RandomAccessFile sized = new RandomAccessFile(file, "rw")) { sized.setLength(length); }
    return files.isJpeg(file.getName());
  }

  @Test public void isJpegChecksSizeBoundsAndHeader() throws IOException {
    CaptureFiles files = new CaptureFiles(cache.getRoot());
    byte[] head = { (byte) 0xff, (byte) 0xd8, (byte) 0xff };
    // The bounds: 4 bytes passes and 3 fails, MAX_BYTES passes and MAX_BYTES + 1 fails. A wrong
    // third header byte fails, and so does a valid name that was never created.
    assertTrue(jpeg(files, head, 4));
    assertTrue(jpeg(files, head, CaptureFiles.MAX_BYTES));
    assertFalse(jpeg(files, head, 3));
    assertFalse(jpeg(files, head, CaptureFiles.MAX_BYTES + 1));
    assertFalse(jpeg(files, new byte[] { (byte) 0xff, (byte) 0xd8, 0 }, 4));
    assertFalse(files.isJpeg("a".repeat(32) + ".jpg"));
  }
}
