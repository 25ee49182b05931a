/*
 * A fragment that shows one file-upload row: a label, a read-only field showing the chosen file's
 * display name, and a button that switches between choosing and removing a file. The hidden,
 * layout type, enabled flag, locked and label settings are read only in onCreateView, so they must
 * be set before the view is created. The file name and image-only settings are read each time the
 * picker starts. Picking a file may first request storage read permission, then opens
 * ActionOpenDocumentActivity. The UploadData that activity returns is kept for getUploadData, and
 * the two button listeners share it with the field text.
 */
package app.upload;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.upload.ActionOpenDocumentActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import base.BaseFragment2;

import utils.ThemeUtils;

public class UploadWidgetFragment extends BaseFragment2 {

    private View.OnClickListener clearClickListener;
    private View.OnClickListener chooseClickListener;
    private boolean hidden = false;
    private String layoutType = "";
    private String labelText;
    private String enabledFlag = "";
    private boolean locked = false;
    private CustomInputField fileField;
    private AppCompatTextView chooseButton;
    private AppCompatTextView uploadLabel;
    private LinearLayout mainLayout;
    private String fileName = "";
    private boolean imageOnly = false;
    /**
     * Null until a pick succeeds; set back to null by the remove button or by a failed read of the
     * result.
     */
    private UploadData uploadData;

    public UploadWidgetFragment() {
    }

    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * result API requires. When permission is granted it goes straight on to the picker; when it
     * is denied nothing happens and the button stays in choose mode.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    launchDocumentPicker();
                }
            });

    /**
     * Acts only on RESULT_OK with a non-null Intent, so a cancelled pick leaves the previous file
     * and button mode as they were. If reading the extra throws, for example a null extra failing
     * on getFileFancyName, the hint is reset and no file is kept.
     */
    private final ActivityResultLauncher<Intent> documentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        Intent data = result.getData();
                        try {
                            uploadData = (UploadData) data.getSerializableExtra("UPLOAD_DATA");
                            fileField.setError(null);
                            fileField.setText(uploadData.getFileFancyName());
                            chooseButton.setText(getString(R.string.remove_choosen_file));
                            chooseButton.setOnClickListener(clearClickListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fileField.setHint(getString(R.string.no_file_chosen));
                            uploadData = null;
                        }
                    }
                }
            });

    public void bindInstance(Instance instance) {
        ThemeUtils.styleText(uploadLabel, instance);
        ThemeUtils.styleText(fileField, instance);
        ThemeUtils.styleButton(chooseButton, instance);
    }

    public UploadData getUploadData() {
        return uploadData;
    }

    /**
     * Hiding needs a non-empty layoutType other than "poll": hidden with "poll" stays visible, and
     * hidden with an empty type also stays visible. An enabledType of exactly "true" with locked
     * false disables the layout; any other value, or locked true, leaves it unchanged.
     */
    public void applyLayoutRules(LinearLayout layout, boolean isHidden, String layoutType, String enabledType, boolean locked) {
        if (layoutType != null && !layoutType.isEmpty() && layout != null) {
            if (isHidden && !layoutType.equals("poll")) {
                layout.setVisibility(View.GONE);
            }
        }

        if (enabledType != null && !enabledType.isEmpty()) {
            if (enabledType.equals("true") && !locked) {
                // This line dereferences layout without the null check used for
                // visibility above.
                layout.setEnabled(false);
            }
        }

    }

    /**
     * Seeds the picker with the current fileName and three empty strings. The image-only extra is
     * added only when imageOnly is true.
     */
    public void launchDocumentPicker() {
        Intent intent = new Intent(getActivity(), ActionOpenDocumentActivity.class);
        if (imageOnly) {
            intent.putExtra("UPLOAD_DATA_TYPE_ONLY_IMAGE", true);
        }
        intent.putExtra("UPLOAD_DATA", new UploadData(fileName, "", "", ""));
        documentLauncher.launch(intent);
    }

    public void setEnabledFlag(String enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    /**
     * Works only after onCreateView has assigned fileField.
     */
    public void setFileError(CharSequence error) {
        fileField.setError(error);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.upload_widget_layout, container, false);

        uploadLabel = view.findViewById(R.id.upload_text_label);
        fileField = view.findViewById(R.id.upload_text_field);
        chooseButton = view.findViewById(R.id.upload_choose_btn);

        mainLayout = view.findViewById(R.id.coupom_main_layout);

        // Runs after the three view lookups because the styling applies to those views.
        bindInstance(getInstance());

        applyLayoutRules(mainLayout, hidden, layoutType, enabledFlag, locked);

        // The user cannot type in the field, so its text changes only through a picker result or
        // the remove button.
        fileField.setEnabled(false);


        if (labelText != null && !labelText.isEmpty()) {
            fileField.getTextInputLabel().setText(labelText);
            fileField.getTextInputLabel().setVisibility(View.VISIBLE);
        } else {
            fileField.getTextInputLabel().setVisibility(View.GONE);
        }

        // Refers to chooseClickListener through the field at click time, so it still works
        // although that listener is assigned just below.
        clearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileField.setText("");
                uploadData = null;

                chooseButton.setText(getString(R.string.choose_file));
                chooseButton.setOnClickListener(chooseClickListener);
            }
        };

        chooseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission check runs only from API 23 up to, but not including, API 33. On
                // newer versions, or when the activity is null, the picker opens directly. When
                // permission is missing the click ends after the request, and the permission
                // callback opens the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Activity activity = getActivity();
                    if (activity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("Permission error", "You have asked for permission " + Manifest.permission.READ_EXTERNAL_STORAGE);
                            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                            return;
                        }
                    }
                } else { //permission is automatically granted on sdk<23 upon installation
                    Log.e("Permission ok", "You already have the permission");
                }

                launchDocumentPicker();
            }
        };

        // Seta o listener para o botão principal inicialmente
        chooseButton.setOnClickListener(chooseClickListener);

        return view;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

}
