/*
 * Receives a broadcast and, when the user is logged in and at least 7 seconds have passed since
 * the last accepted broadcast, starts a background task on the thread-pool executor. The task
 * waits 7 seconds and logs in with the stored nick and decrypted password. Unless wifi-only mode
 * is on without a wifi address, it then fetches the server's list of unsynchronized files. Each
 * listed name is looked up in the app's external documents folder: a match is shrunk to at most
 * 1920 px on its long side, re-encoded as JPEG and uploaded, and a miss is reported back as a
 * status change. The static timestamp is the only state shared between broadcasts, and the task's
 * HTTP client field must be set before any upload runs.
 */
package cz.solledor.mobile.itinerary.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import cz.solledor.mobile.itinerary.util.Configuration;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.ESHttpClient;
import cz.solledor.mobile.itinerary.util.FileUtil;
import cz.solledor.mobile.itinerary.util.RequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nil.json.JSONArray;
import nil.json.JSONException;
import nil.util.MultipartUtility;

import okhttp3.Response;

public class SynchronizeFileAndLocationAlarm extends BroadcastReceiver {

    /**
     * Time in ms of the last broadcast that started a task; static and volatile so every receiver
     * instance sees the same value. It starts at 0, so the first broadcast after process start
     * always passes the time check.
     */
    public static volatile long lasttime;



    @Override
    public void onReceive(Context context, Intent intent) {
        boolean login = Configuration.getBoolean("user.loged", false);
        // A forced run keeps when_sync at 0, so the wifi-only setting is skipped and files sync on
        // any connection.
        boolean force = intent.getBooleanExtra("force", false);
        Log.e("LAST_SERVICE_RUN", String.valueOf(System.currentTimeMillis()));
        int when_sync = 0;
        if(!force){
            when_sync = Configuration.getInt("when_synchronize", 0);
        }
        // Broadcasts within 7000 ms of the last accepted one are dropped: last accepted at t=10000
        // and another at t=15000 gives 5000, so no task starts. lasttime is only updated when a
        // task does start.
        if(System.currentTimeMillis()- lasttime >7000 && login) {
            lasttime =  System.currentTimeMillis();
            new ImageUploadTask(context, when_sync).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * One synchronization pass; context and whenSynchronize are fixed at construction, while
     * esHttpClient is filled in by doInBackground.
     */
    public class ImageUploadTask extends AsyncTask<Void, Void, Boolean> {
        public Context context;
        public int whenSynchronize;
        public ESHttpClient esHttpClient;

        public ImageUploadTask(Context context, int whenSynchronize) {
            this.context = context;
            this.whenSynchronize = whenSynchronize;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... uri) {
            HashMap<String, String> params;
            Response response;
            String nick = Configuration.getString("login.usernick", "");
            String pass = Configuration.getPassword();

            try {
                // Waits 7 seconds before any network work; an interrupt here jumps to the outer
                // catch and skips the whole pass.
                Thread.sleep(7000l);
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // in wifi-only mode files are synchronized only when connected to wifi
                boolean synchronize = true;
                // A null WifiInfo or an IP address of 0 counts as no wifi; in mode 1 this turns
                // off file sync, but the login below is still sent.
                if (whenSynchronize == 1 && (wifiInfo == null || wifiInfo.getIpAddress() == 0)) {
                    synchronize = false;
                }
                // Kept in the field because tryUploadFileToServer reads it for the session id and
                // for the status request.
                esHttpClient = ESHttpClient.getInstance();
                String groupId = Configuration.getString("set.groupId", "");
                params = new HashMap<>();
                params.put("aa", String.valueOf(1));
                params.put("ab", String.valueOf(14));
                params.put("a_f", String.valueOf(Configuration.getAppVersionCode(context)));
                params.put("ac", nick);
                params.put("ad", pass);
                params.put("ai", String.valueOf(ContractUtil.getActualItineraryId()));
                params.put("ag", groupId);

                String url = RequestData.prepareUrl("/cnt/mobilePlan/login", "https://");
                // The login goes out on every pass; its result gates the file sync but not the
                // task's return value, which is always true.
                response = esHttpClient.postSynchronous(url, "login", params);
                response.close();

                if (synchronize && response.isSuccessful()) {
                    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                    try {
                        // Sent through the same client as the login, after it.
                        response = esHttpClient.getSynchronous(RequestData.prepareUrl("/cnt/mobilePlan/getListOfUnsynchronizedFiles", "https://"), "fileList");
                        if (response.isSuccessful()) {
                            // Each element is itself an array: index 0 is the document status id,
                            // index 1 the file name to look for.
                            JSONArray jsonArray = new JSONArray(response.body().string());

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONArray item = jsonArray.getJSONArray(i);
                                // An IOException from one upload ends this loop, so the remaining
                                // entries wait for a later pass.
                                tryUploadFileToServer(context,storageDir, item.getInt(0), item.getString(1));
                            }
                        }
                        response.close();
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }

            return true;


        }

        @Override
        public void onPostExecute(Boolean result) {
        }


        /**
         * Uploads the first file in storageDir whose name contains fileName. If none matches or
         * the folder cannot be listed, it instead asks the server to change the status of
         * statusId, with ak set to 2. Only the first match is handled, because of the break below.
         */
        public final void tryUploadFileToServer(Context context,File storageDir, int statusId, String fileName) throws IOException {
            boolean isUpload = false;
            File[] files = storageDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().contains(fileName)) {
                        isUpload = true;

                        MultipartUtility multipart = new MultipartUtility(context, RequestData.prepareUrl("/cnt/mobilePlan/uploadFile", "https://"), esHttpClient.getSessionId(), "UTF-8");

                        Uri uri = Uri.fromFile(file);
                        InputStream in = context.getContentResolver().openInputStream(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first decode reads only the image size, so no pixels are allocated;
                        // the stream is then reopened for the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(in, null, options);
                        in.close();
                        int destWidth;
                        int destHeight;
                        int srcWidth = options.outWidth;
                        int srcHeight = options.outHeight;

                        // Example: 4000x3000 gives a target of 1920x1440 and inSampleSize
                        // 4000/1920 = 2. The decoder yields about 2000x1500, which is then scaled
                        // to the exact target. Square images take the first branch.
                        if (srcWidth >= srcHeight && srcWidth > 1920) {
                            destWidth = 1920;
                            destHeight = (int) (srcHeight * ((float) destWidth / srcWidth));
                            options.inSampleSize = srcWidth / destWidth;
                        } else if (srcWidth < srcHeight && srcHeight > 1920) {
                            // Portrait example: 1080x2400 gives 864x1920 and inSampleSize
                            // 2400/1920 = 1, so the full image is decoded and then scaled down.
                            destHeight = 1920;
                            destWidth = (int) (srcWidth * ((float) destHeight / srcHeight));
                            options.inSampleSize = srcHeight / destHeight;
                        } else {
                            destWidth = srcWidth;
                            destHeight = srcHeight;
                            options.inSampleSize = 1;
                        }

                        in = context.getContentResolver().openInputStream(uri);
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        // RGB_565 takes 2 bytes per pixel instead of 4, halving the memory of the
                        // decoded bitmap.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;

                        Bitmap src = BitmapFactory.decodeStream(in, null, options);
                        if (src == null) {
                            // decoding failed, retry with a smaller target size
                            if (in != null) {
                                in.close();
                            }

                            // Same rule with a 1280 px limit: 4000x3000 now gives 1280x960 and
                            // inSampleSize 4000/1280 = 3.
                            if (srcWidth >= srcHeight && srcWidth > 1280) {
                                destWidth = 1280;
                                destHeight = (int) (srcHeight * ((float) destWidth / srcWidth));
                                options.inSampleSize = srcWidth / destWidth;
                            } else if (srcWidth < srcHeight && srcHeight > 1280) {
                                destHeight = 1280;
                                destWidth = (int) (srcWidth * ((float) destHeight / srcHeight));
                                options.inSampleSize = srcHeight / destHeight;
                            } else {
                                destWidth = srcWidth;
                                destHeight = srcHeight;
                                options.inSampleSize = 1;
                            }

                            in = context.getContentResolver().openInputStream(uri);
                            options.inJustDecodeBounds = false;
                            options.inPurgeable = true;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            src = BitmapFactory.decodeStream(in, null, options);
                        }

                        // If both decodes return null, no copy is made and uri still points to the
                        // original file, which is then uploaded unchanged.
                        File photoFile = null;
                        if (src != null) {
                            // Filter set to false scales without bilinear filtering.
                            Bitmap dest = Bitmap.createScaledBitmap(src, destWidth, destHeight, false);

                            FileOutputStream out = null;
                            try {
                                // The resized copy goes to a new file in the documents folder, and
                                // uri is switched to it only after compress has run.
                                photoFile = FileUtil.createEmptyImageFile(Environment.DIRECTORY_DOCUMENTS, context);
                                out = new FileOutputStream(photoFile);
                                dest.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                uri = Uri.fromFile(photoFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        in.close();

                        multipart.addFormField("d_a",String.valueOf(statusId));
                        multipart.addFilePart("al", uri);
                        List<String> responseList = multipart.finish();
                        // The temporary copy is removed whatever the server answered.
                        if (photoFile != null) {
                            photoFile.delete();
                        }

                        // The original is deleted only when the first response line is exactly OK;
                        // otherwise it stays and can match again on a later pass.
                        if ((responseList != null) && (responseList.size() > 0) && responseList.get(0).equals("OK")) {
                            file.delete();
                        }
                        break;
                    }
                }


            }

            if (!isUpload) {
                HashMap params = new HashMap<String, String>();
                params.put("d_a", String.valueOf(statusId));
                params.put("ak", "2");
                // Sent through the same client as the login; the response body is not read.
                Response response = esHttpClient.postSynchronous(RequestData.prepareUrl("/cnt/mobilePlan/setDocStatusAction", "https://"), "changeStatus", params);

                response.close();


            }

        }
    }
}
