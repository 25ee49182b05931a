package app.upload;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a picked document: its bytes, or a file they can be read from.
 */
public class FileReader {

    /**
     * The document's bytes, or null when it cannot be read.
     */
    public static byte[] readBytes(Context context, Uri uri) {
        // The stream is closed even when copying fails. Any IOException gives null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A file uri gives its own path; any other document is copied into the cache and the copy's
     * path is returned.
     */
    public static String getFilePath(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Each call makes a new file in the cache directory, and it is not deleted here.
        File file = File.createTempFile("upload", null, context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return file.getPath();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the n bytes filled by each read are written, not the whole 8192-byte buffer.
        byte[] buffer = new byte[8192];
        // The copy runs until read returns -1 at the end of the stream. A read of 0 also ends it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
