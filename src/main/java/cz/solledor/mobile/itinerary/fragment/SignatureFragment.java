/*
 * Lets the user draw a signature, then saves it as a 500-pixel-wide PNG and returns it to the
 * hosting activity. On creation it builds a storage permission wrapper and asks the server for a
 * note. If the JSON reply has a "note" key, that text fills the warning view. The save button only
 * runs the permission check. The granted-permission callback calls saveSignature, which writes the
 * file, puts the file and the typed description into the result intent and finishes the activity.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.FileUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import nil.android.fragment.BaseFragment;
import nil.json.JSONException;
import nil.json.JSONObject;
import nil.util.Permission;
import nil.util.PermissionCallback;

import okhttp3.Response;

public class SignatureFragment extends BaseFragment {

    /**
     * Set in onCreateView. Both the download reply handler and saveSignature look up their widgets
     * through it.
     */
    public View view;
    /**
     * Built in initPermissions during onCreate, so it exists before the save button can be
     * clicked.
     */
    public Permission permissionStorage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermissions();

        downloadSignatureWarning();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_signature, container, false);

        view.findViewById(R.id.signature_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionStorage.check();
            }
        });

        return view;
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int id) {
        super.onDownloadDataListener(data, response, id);

        JSONObject jData = (JSONObject) data;

        // A reply without "note" leaves the layout's own text, and a failed getString is silently
        // ignored.
        if (jData.has("note")) {
            TextView txt = view.findViewById(R.id.signature_warning);
            try {
                txt.setText(jData.getString("note"));
            } catch (JSONException ignored) {
            }
        }
    }


    public final void initPermissions() {

        final String permission;

        // On API 33 (TIRAMISU) and newer, READ_MEDIA_IMAGES is requested; older versions request
        // WRITE_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        permissionStorage = new Permission(new PermissionCallback() {
            @Override
            public void permissionCallback() {
                saveSignature();
            }

            @Override
            public void permissionCallbackFail() {
                // A denial only logs, so nothing is saved and the activity stays open.
                Log.e("Permission", "Permission denied");
            }

            @Override
            public Activity getActivity() {
                return SignatureFragment.this.getActivity();
            }
        }, permission, R.string.permission_file);

    }


    public final void downloadSignatureWarning() {
        // ag - Id aktuální skupiny;
        ArrayList<RequestParam> param = new ArrayList<>();
        param.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));

        // Uses request id 0, but the reply handler does not check the id, so any JSON object reply
        // is read as the note reply.
        executeRequestAsyncJsonObject(RequestData.prepareUrl("/cnt/mobilePlan/getSignNote", "https://"), param, 0);
    }

    public final void saveSignature() {
        GestureOverlayView gestureOverlayView = view.findViewById(R.id.signature);
        // With the drawing cache enabled, getDrawingCache returns a bitmap of the overlay
        // including its strokes, and createBitmap makes a new bitmap from it.
        gestureOverlayView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(gestureOverlayView.getDrawingCache());

        FileOutputStream fos = null;
        try {

            File file = FileUtil.createEmptyImageFile(Environment.DIRECTORY_DOCUMENTS, getActivity());

            fos = new FileOutputStream(file);


            int IMAGE_WIDTH = 500;

            // Scales to a fixed width while keeping the aspect ratio. For a 1080x600 view the
            // factor is 500/1080 ≈ 0.463 and the height is (int)(600 × 0.463) = 277, giving
            // 500x277.
            float scaledImageWidthProcent = (float) IMAGE_WIDTH / bitmap.getWidth();
            int targetHeight = (int) (bitmap.getHeight() * scaledImageWidthProcent);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, IMAGE_WIDTH, targetHeight, false);

            // PNG is lossless, so the quality argument of 0 does not lower the image quality.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);

            Intent data = new Intent();
            // File is Serializable, so the file object itself is stored as the "signature_gesture"
            // extra.
            data.putExtra("signature_gesture", file);
            data.putExtra("description", ((EditText) view.findViewById(R.id.file_desc)).getText().toString());
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // fos is still null when creating or opening the file failed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
