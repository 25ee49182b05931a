/*
 * Lets the user pick a file to upload from the photo picker, the system document chooser, or a new
 * camera photo. It fills an UploadData describing the chosen content and returns it to the caller
 * under the "UPLOAD_DATA" extra. onCreate reads the incoming UploadData and an images-only flag,
 * then wires two buttons to three result launchers. Each launcher's callback passes a URI, or
 * null, into returnUploadData, which finishes the activity in every case. It sets RESULT_OK only
 * when the URI was described without error. A camera photo is written to a temp file shared
 * through a FileProvider, and that file's presence marks the result as a JPEG.
 */
package com.telraren.eitvplay.upload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.pekplay.R;

import java.io.File;
import java.io.IOException;

import app.upload.FileReader;

public class ActionOpenDocumentActivity extends AppCompatActivity {

    private UploadData uploadData;
    private boolean onlyImages;

    private File tempImageFile;
    private Uri fileUri;

    /**
     * All three launchers are registered during field initialisation, before the activity is
     * started, which registerForActivityResult requires.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    this::onMediaPicked);

    private final ActivityResultLauncher<Intent> openDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onDocumentResult);

    private final ActivityResultLauncher<Intent> captureImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onCameraResult);
    public ActionOpenDocumentActivity() {
        super();
    }

    /**
     * The photo goes to a temp file named "pic…jpg" in the app's external pictures directory. It
     * is exposed through a content URI whose authority is the package name plus ".provider", and a
     * FileProvider must be declared with that authority.
     */
    private void requestCameraCapture() {
        Context context = this.getApplicationContext();
        File fileDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            tempImageFile = File.createTempFile("pic", ".jpg", fileDirectory);
        } catch (IOException e) {
            e.printStackTrace();
        }

        fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", tempImageFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Capture starts only when some app handles ACTION_IMAGE_CAPTURE; otherwise the tap does
        // nothing.
        if (cameraIntent.resolveActivity(this.getPackageManager()) != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            captureImageLauncher.launch(cameraIntent);
        }
    }

    private String[] getMimeTypes() {
        if (onlyImages) {
            return new String[]{"image/*"};
        } else {
            return new String[]{
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/plain",
                "application/pdf",
                "image/*",
                "video/*"
            };
        }
    }

    /**
     * Picker results are the only ones passed with shouldPersist true, so only they get a
     * persistable read grant and a stored URI string. A null URI means the user cancelled.
     */
    private void onMediaPicked(@Nullable Uri uri) {
        returnUploadData(uri, true);
    }

    /**
     * A cancelled chooser or a result without data becomes a null URI, which finishes the activity
     * without setting a result.
     */
    private void onDocumentResult(@NonNull ActivityResult result) {
        Uri uri = (result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
                ? result.getData().getData() : null;
        returnUploadData(uri, false);
    }

    private void onCameraResult(@NonNull ActivityResult result) {
        Uri uri = null;
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(fileUri);
            sendBroadcast(mediaScanIntent);
            if (tempImageFile != null) {
                uri = Uri.parse("file://" + tempImageFile.getPath());
            }
        }
        returnUploadData(uri, false);
    }

    private void openFileChooser(View view) {
        try {
            // The system photo picker is used only in images-only mode on API 31 and above. Every
            // other case goes through ACTION_OPEN_DOCUMENT wrapped in a chooser.
            if (onlyImages && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypes());
                openDocumentLauncher.launch(Intent.createChooser(intent, "Select a File to Upload"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_file_dialog);

        // The caller may omit UploadData; in that case returnUploadData creates an empty one when
        // a URI arrives.
        uploadData = (UploadData) getIntent().getSerializableExtra("UPLOAD_DATA");
        onlyImages = getIntent().getBooleanExtra("UPLOAD_DATA_TYPE_ONLY_IMAGE", false);

        ImageButton archiveButton = findViewById(R.id.archive_icon);
        ImageButton cameraButton = findViewById(R.id.camera_icon);

        archiveButton.setOnClickListener(this::openFileChooser);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If the permission is missing, the request is asynchronous, so the second
                    // check still fails and capture starts from onRequestPermissionsResult. If it
                    // is already granted, capture starts right away.
                    if (ContextCompat.checkSelfPermission(ActionOpenDocumentActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                ActionOpenDocumentActivity.this,
                                new String[]{ Manifest.permission.CAMERA },
                                3
                        );
                    }

                    if (ContextCompat.checkSelfPermission(ActionOpenDocumentActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        requestCameraCapture();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 matches the request made from the camera button; if the permission is refused,
        // nothing further happens and the dialog stays open.
        if (requestCode == 3) {
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraCapture();
            }
        }
    }

    /**
     * Fills uploadData from the URI and returns it as the activity result. It closes the activity
     * whether the URI is null, succeeds or throws.
     */
    @SuppressLint("LongLogTag")
    public void returnUploadData(Uri uri, boolean shouldPersist) {
        if (uri != null) {
            if (uploadData == null) {
                uploadData = new UploadData("","", "", "");
            }
            try {
                Log.d("ActionOpenDocumentActivity", "uri: " + uri);

                if (shouldPersist) {
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    uploadData.setByteArrayFileUri(uri.toString());
                }

                String filePath = FileReader.getFilePath(this, uri);
                uploadData.setFilePath(filePath);

                // A non-null temp file marks the camera path. The display name comes from the temp
                // file, and the type is fixed to image/jpeg instead of being asked from the
                // resolver.
                if (tempImageFile != null) {
                    String filePathFancyName = tempImageFile.getName();
                    uploadData.setFileFancyName(filePathFancyName);
                    uploadData.setType("image/jpeg");
                }
                else {
                    String contentType = getContentResolver().getType(uri);
                    uploadData.setType(contentType);

                    // Only the first row is read for the display name; a null cursor leaves the
                    // name unset but still returns a result.
                    Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);
                    if (returnCursor != null) {
                        try {
                            if (returnCursor.moveToFirst()) {
                                // If DISPLAY_NAME is absent, the index is -1 and getString throws.
                                // The outer catch then skips setResult, so no OK result is sent.
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                                String filePathFancyName = returnCursor.getString(nameIndex);
                                uploadData.setFileFancyName(filePathFancyName);
                            }
                        } finally {
                            returnCursor.close();
                        }
                    }
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("UPLOAD_DATA", uploadData);

                // This point is reached only if every step above succeeded. Otherwise the result
                // stays at the default, cancelled.
                setResult(Activity.RESULT_OK, returnIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs on every path, so the caller always gets control back after exactly one pick
        // attempt.
        finish();
    }
}
