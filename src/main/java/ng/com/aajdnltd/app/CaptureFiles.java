/*
 * Keeps camera captures as randomly named JPEG files in an aaj-camera folder under a cache
 * directory and tracks which names may still be written. create() makes an empty file and marks it
 * writable, resolve() maps a name back to its file, isJpeg() checks the header, and finish() ends
 * writing and optionally deletes. Every instance method synchronizes on the object, which guards
 * the writable set.
 */
package ng.com.aajdnltd.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class CaptureFiles {
    public static final long MAX_BYTES = 32L * 1024L * 1024L;

    private final File cache;
    private final Set<String> writable = new HashSet<>();

    public CaptureFiles(File cache) { this.cache = cache; }

    private File directory() throws IOException {
        File root = cache.getCanonicalFile();
        File directory = new File(root, "aaj-camera");
        // Read as (not a directory and mkdir fails) or the canonical path differs, so a folder
        // that is a link elsewhere is refused.
        if (!directory.isDirectory() && !directory.mkdir()
            || !directory.getCanonicalFile().equals(directory)) {
            throw new IOException("Camera directory unavailable");
        }
        return directory;
    }

    public static boolean validName(String name) {
        // Exactly the 32 lowercase hex digits plus ".jpg" that create() makes from a UUID without
        // its four dashes; any path separator fails.
        return name != null && name.matches("[0-9a-f]{32}\\.jpg");
    }

    public static boolean wantsCamera(boolean capture, boolean single, String[] accept) {
        if (!capture || !single || accept == null || accept.length == 0) return false;
        boolean media = false;
        for (String value : accept) {
            if (value == null) continue;
            for (String item : value.split(",")) {
                String type = item.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty()) continue;
                if (type.startsWith("image/") || type.equals(".jpg") || type.equals(".jpeg")) {
                    media = true;
                } else {
                    // Any non-image accept type rules out the camera.
                    return false;
                }
            }
        }
        return media;
    }

    public synchronized File create() throws IOException {
        File file = new File(directory(), UUID.randomUUID().toString().replace("-", "") + ".jpg");
        // createNewFile returns false when the name already exists, so an existing file is never
        // handed out again.
        if (!file.createNewFile()) throw new IOException("Capture collision");
        writable.add(file.getName());
        return file;
    }

    public synchronized File resolve(String name, boolean forWrite) throws IOException {
        if (!validName(name)) throw new FileNotFoundException("Invalid capture");
        File file = new File(directory(), name);
        // The canonical comparison rejects a name that is a link out of the folder; forWrite also
        // needs the name in the writable set, which only create() fills.
        if (!file.getCanonicalFile().equals(file)
            || !file.isFile()
            || forWrite && !writable.contains(name)) {
            throw new FileNotFoundException("Capture unavailable");
        }
        return file;
    }

    public synchronized boolean isJpeg(String name) {
        try {
            File file = resolve(name, false);
            // The size must lie between 4 and MAX_BYTES (33,554,432) and the first three bytes
            // must be FF D8 FF, the JPEG start-of-image marker and the next marker's prefix.
            if (file.length() < 4 || file.length() > MAX_BYTES) return false;
            try (FileInputStream input = new FileInputStream(file)) {
                return input.read() == 0xff
                    && input.read() == 0xd8
                    && input.read() == 0xff;
            }
        } catch (IOException error) {
            return false;
        }
    }

    public synchronized void finish(String name, boolean keep) {
        // Removal comes first, so a failed delete still leaves the file readable but no longer
        // writable.
        writable.remove(name);
        if (!keep) {
            try { resolve(name, false).delete(); } catch (IOException ignored) {}
        }
    }

    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        try {
            File[] files = directory().listFiles();
            // A null from listFiles and a directory failure both give an empty list.
            if (files == null) return names;
            for (File file : files) {
                if (validName(file.getName())) names.add(file.getName());
            }
        } catch (IOException ignored) {}
        return names;
    }
}
