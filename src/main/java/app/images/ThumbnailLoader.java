/*
 * Loads images into views with Glide, attaching the API cookies from HttpRequester as a Cookie
 * header. Requests whose thumbnail URL contains "cloudfront.net/" also get a Referer header.
 * loadIntoTarget is the shared path, and loadThumbnail, loadThumbnailGifAware, loadIntoAppCompat
 * and loadWithTag wrap it with different targets. loadForFragment builds the same headers but
 * binds the request to a fragment and decodes at the cached thumbnail size. Two static values are
 * shared: a size computed once under a lock, and a placeholder flag set by loadThumbnailGifAware
 * just before the load it applies to.
 */
package app.images;

import android.content.Context;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import utils.CurrencyFormatter;

/**
 * Centralized thumbnail image loader that sends the API cookies with each request.
 * Thumbnails are sized 120x64 or 250x133 depending on the device.
 */
public class ThumbnailLoader {

    /**
     * Computed on first use from that caller's context, then reused for every later call until
     * clearSizeCache resets it.
     */
    private static int[] thumbnailSize;
    private static final Object sizeLock = new Object();

    private static int[] getThumbnailSize(Context context) {
        synchronized (sizeLock) {
            if (thumbnailSize == null) {
                thumbnailSize = new int[2];
                // 120 / 1.875 is exactly 64. 250 / 1.875 is 133.33, which the int cast truncates
                // to 133.
                if (CurrencyFormatter.isSmallScreen(context)) {
                    thumbnailSize[0] = 120;
                    thumbnailSize[1] = (int) (120 / 1.875);
                } else {
                    thumbnailSize[0] = 250;
                    thumbnailSize[1] = (int) (250 / 1.875);
                }
            }
            return thumbnailSize;
        }
    }

    // When set, the next load shows a placeholder color; cleared once used.
    private static boolean placeholderPending;

    /**
     * Loads a local GIF resource into an ImageView.
     */
    public static void loadResource(Context context, int resourceId, final ImageView imageView) {
        // Puts the decoded GifDrawable directly into the view instead of using Glide's default
        // view handling.
        ImageViewTarget target = new ImageViewTarget<GifDrawable>(imageView) {
            @Override
            protected void setResource(GifDrawable resource) {
                imageView.setImageDrawable(resource);
            }
        };
        // RESOURCE caches the decoded result on disk, and dontTransform keeps the GIF unscaled.
        Glide.with(context)
                .asGif()
                .load(resourceId)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontTransform()
                .into(target);
    }

    /**
     * Loads a remote thumbnail image into an ImageView.
     */
    public static void loadThumbnail(Context context, String url, ImageView view) {
        loadIntoTarget(context, url, new ThumbnailViewTarget(view, null));
    }

    /**
     * Loads a remote image into any Target. Handles cookies, GIF vs static detection.
     */
    public static void loadIntoTarget(Context context, String url, Target target) {
        // Any missing argument or an empty URL makes the call do nothing but drop a pending
        // placeholder, which belonged to this load.
        if (context == null || url == null || url.isEmpty() || target == null) {
            // Cleared on the early return so a flag set by loadThumbnailGifAware does not leak
            // onto an unrelated later load.
            placeholderPending = false;
            return;
        }

        String thumbnailUrl = HttpRequester.getThumbnailUrl(url);
        String cookie = HttpRequester.getCookies();
        // A missing cookie becomes an empty Cookie header value.
        if (cookie == null) {
            cookie = "";
        }
        GlideUrl glideUrl;
        if (thumbnailUrl.contains("cloudfront.net/")) {
            glideUrl = new GlideUrl(thumbnailUrl,
                    new LazyHeaders.Builder()
                            .addHeader("Cookie", cookie)
                            .addHeader("Referer", HttpRequester.SERVER_ADDR_HTTPS)
                            .build()
            );
        } else {
            glideUrl = new GlideUrl(thumbnailUrl,
                    new LazyHeaders.Builder()
                            .addHeader("Cookie", cookie)
                            .build()
            );
        }

        getThumbnailSize(context);

        RequestBuilder<?> requestBuilder;
        // Any ".gif" substring selects GIF decoding. For example, "a/b.gif?v=2" is loaded as a GIF
        // and "a/b.png" as a bitmap.
        if (glideUrl.toStringUrl().contains(".gif")) {
            requestBuilder = Glide.with(context).asGif();
        } else {
            requestBuilder = Glide.with(context).asBitmap();
        }

        // Only ThumbnailTarget instances get center cropping; other targets keep the image's
        // proportions.
        if (target instanceof ThumbnailTarget) {
            requestBuilder = requestBuilder.apply(RequestOptions.centerCropTransform());
        }

        if (placeholderPending) {
            // Cleared before the request is built, so exactly one load uses the placeholder color.
            placeholderPending = false;
            requestBuilder
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .load(glideUrl)
                    .placeholder(R.color.color_item_placeholder_semi_transparent)
                    .into(target);
        } else {
            requestBuilder
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .load(glideUrl)
                    .into(target);
        }
    }

    public static void loadForFragment(Fragment fragment, String url, ImageView view) {
        // Unlike loadIntoTarget, this early return leaves placeholderPending untouched.
        if (fragment == null || url == null || url.isEmpty() || view == null) return;

        String thumbnailUrl = HttpRequester.getThumbnailUrl(url);
        String cookie = HttpRequester.getCookies();
        if (cookie == null) {
            cookie = "";
        }
        GlideUrl glideUrl;
        if (thumbnailUrl.contains("cloudfront.net/")) {
            glideUrl = new GlideUrl(thumbnailUrl,
                    new LazyHeaders.Builder()
                            .addHeader("Cookie", cookie)
                            .addHeader("Referer", HttpRequester.SERVER_ADDR_HTTPS)
                            .build()
            );
        } else {
            glideUrl = new GlideUrl(thumbnailUrl,
                    new LazyHeaders.Builder()
                            .addHeader("Cookie", cookie)
                            .build()
            );
        }

        // Glide.with(fragment) ties the request to the fragment's lifecycle. The override decodes
        // the bitmap at the cached size, for example 250x133 on larger screens.
        int[] size = getThumbnailSize(view.getContext());


        Glide.with(fragment)
                .asBitmap()
                .override(size[0], size[1])
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .load(glideUrl)
                .into(view);
    }

    public static void loadThumbnailGifAware(Context context, String url, ImageView view) {
        // url must be non-null here, because it is read before loadIntoTarget performs its null
        // check.
        if (url.contains(".gif")) {
            ImageViewTarget target = new ImageViewTarget<GifDrawable>(view) {
                @Override
                protected void setResource(GifDrawable resource) {
                    view.setImageDrawable(resource);
                }
            };
            // Set immediately before the call so that this load, in either branch, shows the
            // placeholder color.
            placeholderPending = true;
            loadIntoTarget(context, url, target);
        } else {
            ThumbnailViewTarget target = new ThumbnailViewTarget(view, null);
            placeholderPending = true;
            loadIntoTarget(context, url, target);
        }
    }

    public static void loadIntoAppCompat(Context context, String url, final AppCompatImageView view) {
        loadIntoTarget(context, url, new ThumbnailTarget(context, view, null));
    }

    public static void loadWithTag(Context context, String url, final AppCompatImageView view, final String tag) {
        loadIntoTarget(context, url, new ThumbnailTarget(context, view, null, true, tag));
    }

    /**
     * The next getThumbnailSize call recomputes the size from whatever context it receives.
     */
    static void clearSizeCache() {
        synchronized (sizeLock) {
            thumbnailSize = null;
        }
    }
}
