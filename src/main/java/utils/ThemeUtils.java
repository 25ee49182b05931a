package utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import java.util.List;

/**
 * Paints views in the colours of the instance (its body, header, menu and primary colours). An
 * instance without colours leaves every view as its layout made it.
 */
public class ThemeUtils {

    // region Flags

    /**
     * True when the current instance defines its own colours.
     */
    public static boolean hasCustomColors() {
        InstanceInfo info = EitvApplication.currentInstanceInfo;
        // An empty primary background counts as no colours, whatever the other fields hold.
        return info != null && info.color_primary_bg != null && !info.color_primary_bg.isEmpty();
    }

    // endregion

    // region Colours

    /**
     * The colour with its alpha set to the given fraction (0.15f gives 15% opacity).
     */
    public static int adjustColor(int color, float factor) {
        // The colour's alpha is replaced, not scaled: 0.15f gives alpha 38 (255 × 0.15 = 38.25,
        // rounded).
        return Color.argb(Math.round(255 * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A shade that stands out on the colour: darker for a light colour, lighter for a dark one.
     */
    public static int shadeColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A value above 0.5 drops to 60% of itself, else rises by 0.4 up to 1: 0.8 gives 0.48, 0.3
        // gives 0.7. Hue and saturation stay.
        hsv[2] = hsv[2] > 0.5f ? hsv[2] * 0.6f : Math.min(1f, hsv[2] + 0.4f);
        // The colour's own alpha is kept.
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    private interface ColorField {
        String of(InstanceInfo info);
    }

    private static Integer color(Instance instance, ColorField field) {
        String value = instance == null || instance.instanceInfo == null ? null : field.of(instance.instanceInfo);
        // A missing or empty field gives null, and every painter then leaves the view untouched. A
        // value parseColor cannot read throws IllegalArgumentException.
        return value == null || value.isEmpty() ? null : Color.parseColor(value);
    }

    private static void paint(View view, Integer color) {
        if (view == null || color == null) {
            return;
        }
        // A drawn background (rounded button, menu shape) keeps its shape and takes the colour.
        if (view.getBackground() != null) {
            view.setBackgroundTintList(ColorStateList.valueOf(color));
        } else {
            view.setBackgroundColor(color);
        }
    }

    private static void text(View view, Integer color) {
        if (view == null || color == null) {
            return;
        }
        // A TextView (buttons and edit texts too) takes the colour for its text and 60% of it for
        // its hint; a group hands it to every descendant.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
            ((TextView) view).setHintTextColor(adjustColor(color, 0.6f));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text(group.getChildAt(i), color);
            }
        }
    }

    private static void tint(View view, Integer color) {
        if (view == null || color == null) {
            return;
        }
        // Only images, progress bars and compound buttons take a tint; other views are left as
        // they are.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color));
            ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(color));
        } else if (view instanceof CompoundButton) {
            // The compat call reaches the check mark or radio dot on every API level.
            CompoundButtonCompat.setButtonTintList((CompoundButton) view, ColorStateList.valueOf(color));
        }
    }

    // endregion

    // region Backgrounds

    public static void styleBackground(View view, Instance instance) {
        paint(view, color(instance, info -> info.color_body_bg));
    }

    public static void applyHeaderColor(View view, Instance instance) {
        paint(view, color(instance, info -> info.color_header_bg));
    }

    public static void applyMenuBackground(View view, Instance instance) {
        paint(view, color(instance, info -> info.color_menu_bg));
    }

    public static void applyPrimaryBackground(View view, Instance instance) {
        paint(view, color(instance, info -> info.color_primary_bg));
    }

    // endregion

    // region Texts and icons

    public static void styleText(View view, Instance instance) {
        text(view, color(instance, info -> info.color_body_font));
    }

    /**
     * Labels on the screens that the code paints white (the app members list), in the general text
     * colour whatever the instance's colours.
     */
    public static void styleText(View view) {
        // The colour comes from the app's resources, so it always applies, even when the instance
        // has none.
        text(view, view.getContext().getColor(R.color.general_text_color));
    }

    public static void applyPrimaryTextColor(View view, Instance instance) {
        text(view, color(instance, info -> info.color_primary_font));
    }

    /**
     * Text in the primary colour, as links and highlighted values are drawn.
     */
    public static void applyLinkStyle(View view, Instance instance) {
        // The primary background colour is used here as a text colour.
        text(view, color(instance, info -> info.color_primary_bg));
    }

    public static void styleTitle(View view, Instance instance) {
        text(view, color(instance, info -> info.color_header_font));
    }

    /**
     * Icons of the toolbar, drawn in the header font colour.
     */
    public static void styleIcon(ImageView icon, Instance instance) {
        tint(icon, color(instance, info -> info.color_header_font));
    }

    /**
     * Icons on the page body, drawn in the body font colour.
     */
    public static void applyIconColor(ImageView icon, Instance instance) {
        tint(icon, color(instance, info -> info.color_body_font));
    }

    /**
     * Shows the watch-later icon filled when the media is in the list and outlined when it is not.
     */
    public static void setWatchLaterIcon(ImageView icon, boolean watchLater) {
        icon.setImageResource(watchLater ? R.drawable.ok_icon : R.drawable.eye);
        // Tinted with whichever instance the application holds as current.
        applyIconColor(icon, EitvApplication.getInstance().getCurrentInstance());
    }

    // endregion

    // region Buttons and inputs

    /**
     * A primary button: primary background with the primary font colour.
     */
    public static void styleButton(View button, Instance instance) {
        // For a plain Button the tint below does nothing; an ImageButton's icon takes the primary
        // font colour.
        paint(button, color(instance, info -> info.color_primary_bg));
        text(button, color(instance, info -> info.color_primary_font));
        tint(button, color(instance, info -> info.color_primary_font));
    }

    /**
     * A negative (cancel, unfollow) button: header background with the header font colour.
     */
    public static void styleNegativeButton(View button, Instance instance) {
        // No tint here, so an icon on a negative button keeps its own colour.
        paint(button, color(instance, info -> info.color_header_bg));
        text(button, color(instance, info -> info.color_header_font));
    }

    public static void applyCheckBoxStyle(CompoundButton box, Instance instance) {
        // The check mark takes the primary background colour and the label the body font colour.
        tint(box, color(instance, info -> info.color_primary_bg));
        styleText(box, instance);
    }

    /**
     * Styles any view by its kind: check boxes and radio buttons, buttons, texts, and otherwise
     * the background of a layout.
     */
    public static void applyTheme(View view, Instance instance) {
        // CompoundButton is tested before Button, and Button before TextView, since each of these
        // is also the next.
        if (view instanceof CompoundButton) {
            applyCheckBoxStyle((CompoundButton) view, instance);
        } else if (view instanceof android.widget.Button) {
            styleButton(view, instance);
        } else if (view instanceof TextView) {
            styleText(view, instance);
        } else {
            styleBackground(view, instance);
        }
    }

    public static void setCursorColor(EditText editText, int color) {
        // The cursor drawable can be read and set only from Android 10 (API 29); earlier versions
        // keep the default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                // mutate keeps the tint off other fields sharing the same drawable.
                cursor.mutate().setTint(color);
                editText.setTextCursorDrawable(cursor);
            }
        }
    }

    // endregion

    // region Progress

    public static void styleProgressBar(ProgressBar progressBar, Instance instance) {
        tint(progressBar, color(instance, info -> info.color_primary_bg));
    }

    /**
     * Marks the page indicator at the position in the primary colour and dims the others.
     */
    public static void highlightIndicator(Instance instance, List<? extends View> indicators, int position) {
        Integer primary = color(instance, info -> info.color_primary_bg);
        // Without a primary colour the indicators keep their own colours.
        if (primary == null) {
            return;
        }
        for (int i = 0; i < indicators.size(); i++) {
            // The others take the primary colour at 30% opacity; a position out of range leaves
            // every indicator dimmed.
            paint(indicators.get(i), i == position ? primary : adjustColor(primary, 0.3f));
        }
    }

    // endregion
}
