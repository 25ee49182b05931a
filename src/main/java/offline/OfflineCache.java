package offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The instance and user of the last session, and the images saved under a tag, kept on the device
 * so the app can start without the server.
 */
public class OfflineCache {

    private static final String PREFS = "offline_cache";

    public Instance instance;
    public User user;

    public static void save(Instance instance, User user) {
        OfflineCache cache = new OfflineCache();
        cache.instance = instance;
        cache.user = user;
        // Both values go into one JSON string, so a save replaces the instance and the user
        // together. apply writes in the background.
        EitvApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("cache", new Gson().toJson(cache)).apply();
    }

    /**
     * The saved cache, or null when no instance and user were saved.
     */
    public static OfflineCache load() {
        String json = EitvApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cache", null);
        OfflineCache cache = json == null ? null : new Gson().fromJson(json, OfflineCache.class);
        // A cache missing either half counts as none, so callers never get a partial session.
        return cache == null || cache.instance == null || cache.user == null ? null : cache;
    }

    public static void saveBitmap(String tag, Bitmap bitmap) {
        // A save under the same tag overwrites the earlier file. PNG ignores the quality value, so
        // the image is stored lossless.
        try (FileOutputStream out = new FileOutputStream(file(tag))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getBitmap(String tag) {
        // Null when nothing was saved under this tag or the file can't be decoded.
        return BitmapFactory.decodeFile(file(tag).getPath());
    }

    private static File file(String tag) {
        // The tag becomes the file name in the app's files directory: tag "logo" is stored as
        // logo.png.
        return new File(EitvApplication.getInstance().getFilesDir(), tag + ".png");
    }
}
