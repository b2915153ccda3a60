/*
 * Lets the user attach a camera photo or picked documents to a contract and upload each one to the
 * server. A menu item, an image tap or the open_photo extra goes through a permission check to
 * either the camera (request code 1) or the document chooser (request code 0). onActivityResult
 * then refills sendingFiles, shows a single-image preview or a file count, and enables the send
 * button. Sending copies the spinner, name and description into fields, then starts one
 * ImageUploadTask per file; those tasks read the fields in the background. The camera target Uri
 * is kept in saved state so a result arriving after the fragment is recreated still finds it.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cz.solledor.mobile.itinerary.App;
import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.SendingFile;
import cz.solledor.mobile.itinerary.model.SynchronizeFileAndLocationAlarm;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.FileUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.util.ScreenUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nil.android.dialog.ProgressDialog;
import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.json.JSONException;
import nil.util.Configuration;
import nil.util.Debug;
import nil.util.Permission;
import nil.util.PermissionCallback;

import okhttp3.Response;

/**
 * AddFile Fragment
 *
 */
public class AddFileFragment extends BaseFragment
{

    /**
     * The preview image and the file-count text occupy the same place; setPic and setFiles each
     * make one visible and the other invisible.
     */
    public ImageView   mImageView;
    public TextView    mFilesList;

    /**
     * Decoded preview, recycled before each new result is shown; onCreateView enables the send
     * button only if it is still present.
     */
    public Bitmap      bitmap;

    public Button      sendBtn;

    public Contract    contract;

    /**
     * Prefix typed by the user; each upload's "al" parameter is this text joined directly to the
     * file's own name.
     */
    public String      fileName;
    /**
     * Name and content Uri of the most recently added file; setPic always decodes fileUri, so
     * after a multi-pick it shows the last file.
     */
    public String      imageFileName;
    public Uri         fileUri;
    /**
     * Camera target, filled before the capture starts and copied into imageFileName and fileUri
     * only when the capture returns RESULT_OK, so a cancelled capture leaves the current file
     * alone.
     */
    public String      tempImageFileName;
    public Uri         tempFileUri;
    /**
     * Set from the spinner's values array and the description field on each send click, then read
     * by every running upload task.
     */
    public int         documentType;
    public String      description;

    /**
     * Cleared at the start of every onActivityResult, so a new capture or pick replaces the
     * previous selection instead of adding to it.
     */
    public ArrayList<SendingFile> sendingFiles = new ArrayList<>();
    /**
     * Taken from the activity extras; onResume clears it before opening the camera, so one flag
     * opens the camera only once.
     */
    public boolean openPhoto;

    public View rootView;

    /**
     * Bound to the looper of the thread that builds the fragment; background upload tasks post
     * view changes through it.
     */
    public Handler handler = new Handler();

    public Permission permissionCamera;
    public Permission permissionStorage;

    /**
     * Set by the menu choice just before the storage permission check, whose callback passes it to
     * the chooser intent.
     */
    public String fileType = "*/*";

    /**
     * Add file to android system: a gallery record named after the file in Pictures, holding a
     * copy of its bytes.
     */
    public void addImageToGallery(String photoPath) throws IOException {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        File f = new File(photoPath);

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means the provider refused the record; the byte copy is then skipped without
        // an error.
        if (uri != null) {
            // Try-with-resources closes the stream even when the copy fails; the IOException still
            // reaches the caller, which logs it.
            try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
                Files.copy(f.toPath(), out);
            }
        }
    }

    /**
     * Copies the content at the picked Uri into a local file through FileUtil, exposes that file
     * through the app's FileProvider authority and queues it. It also overwrites imageFileName and
     * fileUri, so in a loop they end up naming the last file copied.
     */
    public final File createFileToSend(Uri fileUri) {
        File photoFile = FileUtil.copyFile(Environment.DIRECTORY_DOCUMENTS, fileUri, getActivity());

        imageFileName = FileUtil.fileNameNoExtension(photoFile);
        this.fileUri = FileProvider.getUriForFile(getActivity(),
                "cz.solledor.mobile.itinerary.fileprovider",
                photoFile);
        sendingFiles.add(new SendingFile(this.fileUri, imageFileName));

        return photoFile;
    }
    /**
     * Does nothing when no app handles image capture. The empty target file is made first so the
     * camera app has somewhere to write the full-size photo.
     */
    public final void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            boolean showMessage = true;
            try {
                photoFile = FileUtil.createEmptyImageFile(Environment.DIRECTORY_DOCUMENTS, getActivity());
                tempImageFileName = FileUtil.fileNameNoExtension(photoFile);
                tempFileUri = FileProvider.getUriForFile(getActivity(),
                        "cz.solledor.mobile.itinerary.fileprovider",
                        photoFile);
                // Reached only once both the file and its Uri exist; an IOException from file
                // creation leaves the flag true and photoFile null.
                showMessage = false;
            } catch (IOException ex) {
            }

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                List<ResolveInfo> resInfoList =
                        getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // A FileProvider Uri is not writable by another package by default, so every app
                // that can answer the capture intent is granted read and write access to it.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, tempFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Request code 1 routes the result to the camera branch of onActivityResult.
                startActivityForResult(takePictureIntent, 1);
            } else {
                // File creation failed, so the user is told storage is unavailable instead of
                // starting the camera.
                showMessage = true;
            }

            if (showMessage) {
                Toast.makeText(getActivity(), this.getString(R.string.inaccessible_external_storage), Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void initPermissions() {
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // From Android 13 (TIRAMISU) the storage check asks for image-media read access instead of
        // external-storage write access.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        }

        // Storage alone is enough for picking files; once granted, the chooser opens with the
        // current fileType. A refusal does nothing.
        permissionStorage = new Permission(new PermissionCallback() {
            @Override
            public Activity getActivity() {
                return AddFileFragment.this.getActivity();
            }

            @Override
            public void permissionCallback() {
                AddFileFragment.this.showFileChooser();
            }

            @Override
            public void permissionCallbackFail() {

            }
        }, storagePermission, R.string.permission_file);

        // The camera path needs both camera and storage permissions; they are added below, and
        // only when both are granted does the capture start.
        permissionCamera = new Permission(new PermissionCallback() {
            @Override
            public Activity getActivity() {
                return AddFileFragment.this.getActivity();
            }

            @Override
            public void permissionCallback() {
                AddFileFragment.this.dispatchTakePictureIntent();
            }

            @Override
            public void permissionCallbackFail() {

            }
        });
        permissionCamera.addPermission(Manifest.permission.CAMERA, R.string.permission_camera);
        permissionCamera.addPermission(storagePermission, R.string.permission_file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs for every result, including cancelled ones, so a cancel also empties the list; the
        // send button is only ever enabled here, never disabled.
        sendingFiles.clear();
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            imageFileName = tempImageFileName;
            fileUri = tempFileUri;
            sendingFiles.add(new SendingFile(fileUri, imageFileName));
            // The list was just cleared and holds one entry, so a capture always takes the preview
            // path.
            if (sendingFiles.size() == 1) {
                setPic();
            } else {
                setFiles();
            }

            // The option defaults to on. A quality-100 JPEG copy of the photo is then written to
            // "Routeplan" and copied into the gallery through MediaStore. tempImageFileName was
            // already copied into imageFileName above, so overwriting it here does not change what
            // gets uploaded.
            if (Configuration.getBoolean("delete_after_synchronization", true)) {
                // save a copy of the photo to the gallery
                File file = null;
                try {
                    file = FileUtil.createEmptyImageFile("Routeplan", getActivity());
                    tempImageFileName = FileUtil.fileNameNoExtension(file);
                    Bitmap photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                    FileOutputStream out = new FileOutputStream(file);
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                    addImageToGallery(file.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The old preview is recycled before any new decode so two full bitmaps are not held
            // at once.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            // A multi-selection arrives as ClipData, while a single pick may come only as getData.
            // Either way a single picture replaces the preview, and anything else shows the count.
            if (intent.getClipData() != null) {
                File photoFile = null;
                // Each selected item is copied and queued; photoFile keeps only the last copy, and
                // that is the one tested for being an image.
                for(int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    Uri fileUri = intent.getClipData().getItemAt(i).getUri();
                    photoFile = createFileToSend(fileUri);
                }
                if (sendingFiles.size()==1 && FileUtil.isImageFile(photoFile)) {
                    setPic();
                } else {
                    setFiles();
                }
            } else {
                // Single pick without ClipData: one copy, previewed only if it is an image.
                Uri singleFileUri = intent.getData();
                File photoFile = createFileToSend(singleFileUri);
                if (FileUtil.isImageFile(photoFile) && sendingFiles.size()==1) {
                    setPic();
                } else {
                    setFiles();
                }
            }
        }

        // Only a non-empty list enables sending; an empty result leaves the button as it was.
        if (!sendingFiles.isEmpty()) {
            sendBtn.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The hosting activity must be started with extras holding a "contract" parcelable; null
        // extras would fail on the next line.
        final Bundle args = getActivity().getIntent().getExtras();
        contract = args.getParcelable("contract");

        // Restores the four values written in onSaveInstanceState, so a camera result delivered
        // after recreation can still promote tempFileUri.
        if (savedInstanceState != null) {
            imageFileName = savedInstanceState.getString("imageFileName");
            fileUri = savedInstanceState.getParcelable("fileUri");
            tempImageFileName = savedInstanceState.getString("tempImageFileName");
            tempFileUri = savedInstanceState.getParcelable("tempFileUri");
        }
        openPhoto = args.getBoolean("open_photo");

        // Built on every creation, since the permission objects hold callbacks to this fragment
        // instance.
        initPermissions();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_add_file, container, false);
        mImageView = rootView.findViewById(R.id.image_file_preview);
        mFilesList = rootView.findViewById(R.id.files_preview);
        EditText fileName = rootView.findViewById(R.id.file_name);

        // The name field starts as the contract's text, which the send handler later uses as the
        // upload name prefix.
        fileName.setText(contract.getContract());

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionCamera.check();
            }
        });

        int arrayId = R.array.file_type;
        // The group id picks the label array; the send handler picks the matching values array
        // with the same test, and the two must stay in step because the selected label position
        // indexes the values array.
        if (AppState.getActualGroup().getId() == 433) {
            arrayId = R.array.file_type_extended;
        } else if (AppState.getActualGroup().getId() == 100011021 || AppState.getActualGroup().getId() == 100001580) {
            arrayId = R.array.file_type_extended_hu;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), arrayId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = rootView.findViewById(R.id.file_type);
        spinner.setAdapter(adapter);

        sendBtn = rootView.findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Spinner spinner = rootView.findViewById(R.id.file_type);
                int selectedPosition = spinner.getSelectedItemPosition();
                int arrayId = R.array.file_type_values;
                if (AppState.getActualGroup().getId() == 433) {
                    arrayId = R.array.file_type_extended_values;
                } else if (AppState.getActualGroup().getId() == 100011021 || AppState.getActualGroup().getId() == 100001580) {
                    arrayId = R.array.file_type_extended_hu_values;
                }
                final int[] array = getResources().getIntArray(arrayId);
                // The position in the label array indexes the parallel integer array. For example,
                // position 2 sends the third value as the document type.
                documentType = array[selectedPosition];
                EditText description = rootView.findViewById(R.id.file_desc);
                AddFileFragment.this.description = description.getText().toString();
                EditText fileName = rootView.findViewById(R.id.file_name);
                AddFileFragment.this.fileName = fileName.getText().toString();
                // An empty name is replaced by a timestamp with date digits, an underscore and
                // time down to milliseconds, and the field is updated to show it.
                if (AddFileFragment.this.fileName.equals("")) {
                    AddFileFragment.this.fileName = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date());
                    fileName.setText(AddFileFragment.this.fileName);
                }

                // Each file gets its own task on the thread pool, so uploads run in parallel and
                // all read the same fileName, documentType and description.
                for (SendingFile sendingFile : sendingFiles) {
                    new ImageUploadTask(sendingFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        Spinner spinner1 = rootView.findViewById(R.id.file_type);
        // The last chosen type is restored from Configuration; the listener below stores each new
        // choice under the same key.
        spinner1.setSelection(Configuration.getInt("file_type", 0));
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                Configuration.set("file_type", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // After a view recreation the button is enabled only if a preview bitmap survived; a
        // non-image selection without a bitmap starts disabled.
        sendBtn.setEnabled(bitmap != null);

        return rootView;
    }

    /**
     * Handles action bar item clicks here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item other than the two picker items falls back to the camera permission path.
        Permission permission = permissionCamera;

        if(item.getItemId() == R.id.select_picture)
        {
            // The picture item limits the chooser to images; the file item allows any type.
            fileType = "image/*";
            permission = permissionStorage;
        } else if(item.getItemId() == R.id.select_file) {
            fileType = "*/*";
            permission = permissionStorage;
        }

        permission.check();

        // Returns true for every item, so no item reaches other handlers.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The view may have been rebuilt while the bitmap field survived, so the preview is
        // reattached here.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }

        if (openPhoto) {
            openPhoto = false;
            permissionCamera.check();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current and pending camera file, which onCreate restores when a bundle is
        // present.
        outState.putString("imageFileName", imageFileName);
        outState.putParcelable("fileUri", fileUri);
        outState.putString("tempImageFileName", tempImageFileName);
        outState.putParcelable("tempFileUri", tempFileUri);

        super.onSaveInstanceState(outState);
    }

    public final void setFiles() {
        mImageView.setVisibility(View.INVISIBLE);
        mFilesList.setVisibility(View.VISIBLE);
        // The label and the count are joined by a space. For example, three picked files give the
        // label followed by " 3".
        String msg = getString(R.string.file_send_count) + " " + sendingFiles.size();
        mFilesList.setText(msg);
    }

    public final void setPic() {
        mImageView.setVisibility(View.VISIBLE);
        mFilesList.setVisibility(View.INVISIBLE);

        try {
            // The base sample size is 2 raised to the stored scale_factor; the default 0 gives 1,
            // meaning full resolution.
            int scaleFactor = (int) Math.pow(2, Configuration.getInt("scale_factor", 0));
            InputStream is1 = getActivity().getContentResolver().openInputStream(fileUri);
            if (is1 != null) {
                Point point = ScreenUtil.getDisplaySize(getActivity());
                int targetW = point.x;
                int targetH = point.y;
                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // The first pass reads only the image dimensions without allocating pixels; the
                // stream is then closed and reopened for the real decode.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is1, null, bmOptions);
                is1.close();
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Determine how much to scale down the image
                int ratio = Math.min(photoW / targetW, photoH / targetH);

                // Decode the image file into a Bitmap sized to fill the
                // View
                bmOptions.inJustDecodeBounds = false;
                // The larger of the screen ratio and the configured factor wins. BitmapFactory
                // rounds a sample size that is not a power of two down to one that is.
                if (ratio >= scaleFactor) {
                    scaleFactor = ratio;
                }
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;
                // RGB_565 stores two bytes per pixel with no alpha, half of the default ARGB_8888.
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                InputStream is2 = getActivity().getContentResolver().openInputStream(fileUri);
                if (is2 != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    while (is2.read(data) != -1) {
                        baos.write(data);
                    }
                    is2.close();
                }

                // A third stream is opened because each earlier one was read to its end and
                // closed.
                InputStream is = getActivity().getContentResolver().openInputStream(fileUri);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
                    is.close();

                    // fix orientation
                    if (photoH < photoW) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    mImageView.setImageBitmap(bitmap);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void showErrors(final JSONArray errors) {
        // Called from an upload task's background thread, so the view changes are posted to the
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                View errorsBox = rootView.findViewById(R.id.errors_box);
                errorsBox.setVisibility(View.VISIBLE);
                TextView errorsView = rootView.findViewById(R.id.errors);
                // Earlier errors are cleared so only this response's messages remain.
                errorsView.setText("");
                ViewGroup.LayoutParams layoutParams = errorsView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                errorsView.setLayoutParams(layoutParams);

                // Entries are separated by a blank line and the last gets no trailing newline. For
                // example, ["A","B"] shows "A\n\nB".
                for (int i = 0; i < errors.length(); i++) {
                    try {
                        if (i == errors.length() - 1) {
                            errorsView.append(errors.getString(i));
                        } else {
                            errorsView.append(errors.getString(i) + "\n");
                            errorsView.append("\n");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public final void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(fileType);
        // Multiple selection is allowed, so the result may arrive as ClipData rather than a single
        // data Uri.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // Request code 0 routes the result to the document branch of onActivityResult.
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    0);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads one queued file in the background and reports the outcome on the UI thread; it reads
     * the fragment's contract, name, type and description when it runs.
     */
    public class ImageUploadTask extends AsyncTask<Void, Void, Boolean> {
        public SendingFile sendingFile;

        public ImageUploadTask(SendingFile sendingFile) {
            this.sendingFile = sendingFile;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Each task shows its own progress dialog under the tag "1", which onPostExecute
            // dismisses by the same number.
            ProgressDialog.newInstance(AddFileFragment.this).show(getFragmentManager(), String.valueOf(1));
        }

        @Override
        public Boolean doInBackground(Void... args) {
            try {
                JSONArray errors = null;
                // The application's resolver: a later task may run once an earlier success has
                // closed the screen.
                ContentResolver cR = nil.android.app.App.getContext().getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // The extension comes from the MIME type: for example, "image/jpeg" gives "jpg". A
                // type without a known extension gives none, and the name then ends without a dot.
                String type = cR.getType(sendingFile.getFileUri());
                String extension = mime.getExtensionFromMimeType(type);
                if (extension == null) {
                    extension = "";
                }

                List<RequestParam> params = new ArrayList<>();
                params.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
                params.add(new RequestParam("d_c", String.valueOf(contract.getId())));
                params.add(new RequestParam("d_b", "4"));
                // For example, prefix "ABC", file name "IMG1" and type image/jpeg give
                // "ABCIMG1.jpg".
                params.add(new RequestParam("al", fileName + sendingFile.getFileName() + (extension.isEmpty() ? "" : "." + extension)));
                params.add(new RequestParam("ap", type));
                params.add(new RequestParam("aq", extension));
                params.add(new RequestParam("d_e", String.valueOf(documentType)));
                params.add(new RequestParam("d_f", description));

                // Blocking HTTPS POST of the form parameters; it is safe here because
                // doInBackground runs off the UI thread.
                Response response = RequestData.getInstance().post(RequestData.prepareUrl("/cnt/mobilePlan/saveDocument", "https://"), params);
                // The body is parsed as a JSON array of error messages. A missing body leaves
                // errors null, and that counts as success just like an empty array.
                if (response.body() != null) {
                    errors = new JSONArray(response.body().string());
                }
                if (errors != null && errors.length() > 0) {
                    showErrors(errors);
                } else {
                    // Success hides any error box left by an earlier failure; this must be posted
                    // because the view belongs to the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            View errorsBox = rootView.findViewById(R.id.errors_box);
                            errorsBox.setVisibility(View.GONE);
                        }
                    });
                    return true;
                }
            } catch (IOException | JSONException e) {
                new Debug((App) nil.android.app.App.getContext()).log(e);
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The dialog is dismissed before the detachment check, so it is closed even when the
            // screen is already gone.
            myDismissDialog(1);
            // On success the send broadcast is triggered, the form is reset, and the contract with
            // hasFiles set goes back to the caller. Each task finishes the activity on its own
            // success, so with several files the first successful upload closes the screen; the
            // later tasks find the fragment detached and stop here.
            if (getActivity() == null) {
                return;
            }
            if (result) {
                // Explicit broadcast to SynchronizeFileAndLocationAlarm, started right after a
                // successful upload.
                Intent intent = new Intent(getActivity().getApplicationContext(), SynchronizeFileAndLocationAlarm.class);
                intent.setAction(SynchronizeFileAndLocationAlarm.class.getName());
                getActivity().sendBroadcast(intent);

                Toast.makeText(getActivity(), getString(R.string.file_upload_ok), Toast.LENGTH_SHORT).show();
                mImageView.setImageResource(R.drawable.file_placeholder);
                bitmap = null;
                sendBtn.setEnabled(false);
                contract.setHasFiles(true);

                ((EditText) rootView.findViewById(R.id.file_desc)).setText("");
                ((EditText) rootView.findViewById(R.id.file_name)).setText("");

                // The updated contract is returned as the activity result so the caller can see
                // that it now has files.
                Intent i = new Intent();
                i.putExtra("contract", contract);
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), getString(R.string.file_upload_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
