package cz.solledor.mobile.itinerary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.core.content.FileProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.solledor.mobile.itinerary.activity.*;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.util.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

import nil.json.JSONArray;
import nil.util.MultipartUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FileTest extends AppTest {

    /** The file picker's documents: content://picker/<name>, holding "content of <name>" (a picture for .png). */
    public static class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "text/plain";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            try (Writer w = new FileWriter(f)) {
                w.write("content of " + f.getName());
                w.close();
                if (f.getName().endsWith(".png")) ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
            } catch (IOException e) {
                throw new FileNotFoundException();
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The gallery (MediaStore): the record last inserted and the file written into it. */
    public static class Gallery extends ContentProvider {
        ContentValues values;
        File file;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { values = v; return Uri.withAppendedPath(u, "1"); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            file = new File(getContext().getCacheDir(), "gallery-1");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void signInDemo() {
        signIn("demo", "demo");
        // the seeded report moves from 102 (finished) to 100 (in progress), whose Other menu opens
        docs().get(0).getAsJsonObject().addProperty("contract", 100);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        // FileProvider keeps its roots for the process; each test has its own storage folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static JsonArray docs() {
        return server.data().getAsJsonArray("documents");
    }

    /** The newest document but back. */
    static JsonObject last(int back) {
        return docs().get(docs().size() - 1 - back).getAsJsonObject();
    }

    /** Taps an item of the serving screen's Other menu; returns the screen it starts. */
    static Intent otherMenu(Activity serving, int item) {
        serving.findViewById(R.id.serving_button_other).performClick();
        waitFor(() -> serving.getFragmentManager().findFragmentByTag("21") != null);
        MenuDialog menu = (MenuDialog) serving.getFragmentManager().findFragmentByTag("21");
        menu.getView().findViewWithTag(item).performClick();
        return shadowOf(serving).getNextStartedActivity();
    }

    /** The file list of contract 100, opened from the serving screen's Other menu. */
    static ListView fileList() throws Exception {
        Activity files = Robolectric.buildActivity(FileActivity.class, otherMenu(serving(100), 4)).setup().get();
        ListView list = files.findViewById(R.id.list_view_files);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.item_file_name)).getText().toString();
    }

    /** What the system hands to the next screen: a parcelled copy. */
    static Intent sent(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    static int filesButton(Activity serving) {
        return shadowOf(serving.findViewById(R.id.serving_button_files).getBackground()).getCreatedFromResId();
    }

    static String read(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs main-thread messages one at a time until the screen finishes; then the system destroys it. */
    static void destroyWhenFinished(ActivityController<?> screen) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!screen.get().isFinishing()) {
            assertTrue(System.currentTimeMillis() < end);
            if (main.isIdle()) Thread.sleep(20); else main.runOneTask();
        }
        screen.pause().stop().destroy();
    }

    @Test
    public void fileListShowsContractFiles() throws Exception {
        assertEquals("service-report.txt", rowText(fileList(), 0));
    }

    @Test
    public void serverFileDownloadsWithSessionCookieThenOpensFromDevice() throws Exception {
        ListView list = fileList();
        Activity files = (Activity) list.getContext();
        list.performItemClick(null, 0, 0);

        // the device's DownloadManager fetches the request with its headers, then reports completion
        ShadowDownloadManager dm = shadowOf((DownloadManager) files.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(dm.getRequest(0));
        HttpURLConnection http = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        for (Pair<String, String> header : request.getRequestHeaders()) http.setRequestProperty(header.first, header.second);
        Files.write(new File(request.getDestination().getPath()).toPath(), http.getInputStream().readAllBytes());
        files.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("Service report for C-2024-102: pump checked, no faults.\n", read(files, view.getData()));

        // now on the device: it opens at once, without another download
        list.performItemClick(null, 0, 0);
        assertEquals(view.getData(), shadowOf(files).getNextStartedActivity().getData());
        assertEquals(1, dm.getRequestCount());
    }

    @Test
    public void photoFromServingIsSavedThenSynchronized() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity serving = serving(100);
        serving.findViewById(R.id.serving_button_files).performClick();
        Intent addIntent = shadowOf(serving).getNextStartedActivity();
        ActivityController<AddFileActivity> add = Robolectric.buildActivity(AddFileActivity.class, sent(addIntent)).setup();

        // the camera writes a JPEG to the uri it was given
        Intent capture = shadowOf(add.get()).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = add.get().getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(add.get()).receiveResult(capture, Activity.RESULT_OK, null);
        // with "save to gallery" on, the JPEG copy goes into the gallery's Pictures
        File copy = add.get().getExternalFilesDir("Routeplan").listFiles()[0];
        assertEquals(Environment.DIRECTORY_PICTURES, gallery.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(copy.length() > 0);
        assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(gallery.file.toPath()));

        ((Spinner) add.get().findViewById(R.id.file_type)).setSelection(3);
        ((EditText) add.get().findViewById(R.id.file_name)).setText("pump");
        ((EditText) add.get().findViewById(R.id.file_desc)).setText("after repair");
        add.get().findViewById(R.id.sendBtn).performClick();
        destroyWhenFinished(add);

        JsonObject doc = last(0);
        assertTrue(doc.get("name").getAsString().matches("pump_FILE_\\d{8}_\\d{9}\\d+\\.jpg"));
        assertEquals(6, doc.get("type").getAsInt()); // "Service report" of group 433's types
        assertEquals("after repair", doc.get("description").getAsString());
        shadowOf(serving).receiveResult(addIntent, Activity.RESULT_OK, sent(shadowOf(add.get()).getResultIntent()));
        assertEquals(R.drawable.background_flat_button_active_selector, filesButton(serving));

        // the add-file broadcast starts the background upload of the photo
        waitFor(() -> doc.get("status").getAsInt() == 0);
        assertTrue(server.file(doc.get("file").getAsString()).length > 0);
    }

    @Test
    public void severalPickedFilesAreSavedAndTheListHandsBackTheContract() throws Exception {
        Robolectric.setupContentProvider(Picker.class, "picker");
        server.data().getAsJsonArray("contracts").get(1).getAsJsonObject().addProperty("status", 3); // 101 in progress
        Activity serving = serving(101);
        Intent filesIntent = otherMenu(serving, 4);
        ActivityController<FileActivity> files = Robolectric.buildActivity(FileActivity.class, sent(filesIntent)).setup();
        files.get().findViewById(R.id.file_button_save).performClick();
        Intent addIntent = shadowOf(files.get()).getNextStartedActivity();
        ActivityController<AddFileActivity> add = Robolectric.buildActivity(AddFileActivity.class, sent(addIntent)).setup();

        shadowOf(add.get()).clickMenuItem(R.id.select_file);
        Intent chooser = shadowOf(add.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://picker/offer.pdf"));
        picked.addItem(new ClipData.Item(Uri.parse("content://picker/notes.txt")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(add.get()).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("Files to send: 2", ((TextView) add.get().findViewById(R.id.files_preview)).getText().toString());

        add.get().findViewById(R.id.sendBtn).performClick();
        // the first success closes the screen while the second is still on its way
        destroyWhenFinished(add);
        shadowOf(files.get()).receiveResult(addIntent, Activity.RESULT_OK, sent(shadowOf(add.get()).getResultIntent()));
        files.pause().stop().destroy();
        shadowOf(serving).receiveResult(filesIntent, Activity.RESULT_OK, sent(shadowOf(files.get()).getResultIntent()));
        assertEquals(R.drawable.background_flat_button_active_selector, filesButton(serving));

        // both documents kept (the second may land after the screen has closed), and the
        // background upload sends both files
        waitFor(() -> Set.of("pdf", "txt").equals(new HashSet<>(List.of(last(1).get("ext").getAsString(), last(0).get("ext").getAsString()))));
        JsonObject a = last(1);
        JsonObject b = last(0);
        waitFor(() -> a.get("status").getAsInt() == 0 && b.get("status").getAsInt() == 0);
    }

    @Test
    public void aSinglePickedPictureReplacesThePreview() throws Exception {
        Robolectric.setupContentProvider(Picker.class, "picker");
        Intent intent = new Intent().putExtra("contract", contract(105));
        ActivityController<AddFileActivity> add = Robolectric.buildActivity(AddFileActivity.class, intent).setup();
        ImageView preview = add.get().findViewById(R.id.image_file_preview);
        // one picture as the chooser's data, then one as its clip data
        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri("", Uri.parse("content://picker/b.png")));
        for (Intent picked : new Intent[] {new Intent().setData(Uri.parse("content://picker/a.png")), clip}) {
            shadowOf(add.get()).clickMenuItem(R.id.select_picture);
            shadowOf(add.get()).receiveResult(shadowOf(add.get()).getNextStartedActivity(), Activity.RESULT_OK, picked);
            assertFalse(((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());
        }
    }

    @Test
    public void serverErrorsShowInTheErrorBox() throws Exception {
        Robolectric.setupContentProvider(Picker.class, "picker");
        Intent intent = new Intent().putExtra("contract", contract(105));
        ActivityController<AddFileActivity> add = Robolectric.buildActivity(AddFileActivity.class, intent).setup();
        shadowOf(add.get()).clickMenuItem(R.id.select_picture);
        shadowOf(add.get()).receiveResult(shadowOf(add.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picker/notes.txt")));
        // meanwhile the dispatcher removes the contract
        server.data().getAsJsonArray("contracts").remove(3);
        server.data().getAsJsonArray("itineraries").get(0).getAsJsonObject().getAsJsonArray("contracts").remove(3);

        add.get().findViewById(R.id.sendBtn).performClick();
        View box = add.get().findViewById(R.id.errors_box);
        waitFor(() -> box.getVisibility() == View.VISIBLE);
        assertEquals("Unknown contract", ((TextView) add.get().findViewById(R.id.errors)).getText().toString());
        assertFalse(add.get().isFinishing());
    }

    @Test
    public void pickedFileIsCopiedAndItsStreamClosed() throws Exception {
        Robolectric.setupContentProvider(Picker.class, "picker");
        Uri picked = Uri.parse("content://picker/notes.txt");
        boolean[] closed = {false};
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("picked".getBytes()) {
                    @Override public void close() { closed[0] = true; }
                });
        Intent intent = new Intent().putExtra("contract", contract(105));
        ActivityController<AddFileActivity> add = Robolectric.buildActivity(AddFileActivity.class, intent).setup();
        shadowOf(add.get()).clickMenuItem(R.id.select_file);
        shadowOf(add.get()).receiveResult(shadowOf(add.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        assertTrue(closed[0]);
    }

    @Test
    public void signatureIsUploadedAndRegistered() throws Exception {
        Activity serving = serving(100);
        Intent intent = otherMenu(serving, 1);
        ActivityController<SignatureActivity> sign = Robolectric.buildActivity(SignatureActivity.class, intent).setup();
        TextView note = sign.get().findViewById(R.id.signature_warning);
        waitFor(() -> note.getText().toString().equals("By signing, the customer confirms that the work was done."));

        View pad = sign.get().findViewById(R.id.signature);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
        ((EditText) sign.get().findViewById(R.id.file_desc)).setText("Signed by J. Client");
        sign.get().findViewById(R.id.signature_button_save).performClick();
        assertTrue(sign.get().isFinishing());
        Intent result = shadowOf(sign.get()).getResultIntent();
        File png = (File) result.getSerializableExtra("signature_gesture");
        assertEquals(500, BitmapFactory.decodeFile(png.getPath()).getWidth());

        shadowOf(serving).receiveResult(intent, Activity.RESULT_OK, sent(result));
        JsonObject c = server.data().getAsJsonArray("contracts").get(0).getAsJsonObject();
        waitFor(() -> c.has("hasSignature"));
        JsonObject doc = last(0);
        assertTrue(doc.get("name").getAsString().matches("signature-\\d+\\.png"));
        assertEquals("Signed by J. Client", doc.get("description").getAsString());
        assertArrayEquals(Files.readAllBytes(png.toPath()), server.file(doc.get("file").getAsString()));
    }

    @Test
    public void unsentFileIsFoundOnTheDeviceByItsFileName() throws Exception {
        docs().add(JsonParser.parseString(
                "{id:950,contract:100,name:'pump_FILE_20240102_101010123456.jpg',mime:'image/jpeg',ext:'jpg',status:1}"));
        ListView list = fileList();
        Activity files = (Activity) list.getContext();
        int row = list.getAdapter().getCount() - 1;
        assertEquals("pump.jpg", rowText(list, row)); // the typed name and the extension
        list.performItemClick(null, row, 0);
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());

        File local = new File(files.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "_FILE_20240102_101010123456.jpg");
        Files.writeString(local.toPath(), "photo");
        list.performItemClick(null, row, 0);
        assertEquals("photo", read(files, shadowOf(files).getNextStartedActivity().getData()));
    }

    @Test
    public void localFilesAreNamedWithTheFileMarkerAndTime() throws Exception {
        Robolectric.setupContentProvider(Picker.class, "picker");
        Context app = RuntimeEnvironment.getApplication();
        File copy = FileUtil.copyFile(Environment.DIRECTORY_DOCUMENTS, Uri.parse("content://picker/offer.pdf"), app);
        assertTrue(copy.getName().matches("_FILE_\\d{8}_\\d{9}\\.pdf"));
        File photo = FileUtil.createEmptyImageFile(Environment.DIRECTORY_DOCUMENTS, app);
        assertTrue(photo.getName().matches("_FILE_\\d{8}_\\d{9}\\d+\\.jpg"));
        assertTrue(FileUtil.isImageFile(new File("a.JPEG")) && !FileUtil.isImageFile(copy));
    }

    @Test
    public void multipartUploadCarriesTheSessionAndExactBytes() throws Exception {
        byte[] bytes = "a\r\n--===1===\r\n\u0000\u00ffz".getBytes(StandardCharsets.ISO_8859_1);
        File file = File.createTempFile("part", ".bin");
        Files.write(file.toPath(), bytes);
        String url = RequestData.prepareUrl("/cnt/mobilePlan/uploadFile", "https://");
        Context app = RuntimeEnvironment.getApplication();
        MultipartUtility upload = new MultipartUtility(app, url, RequestData.getSessionId(), "UTF-8");
        upload.addFilePart("al", Uri.fromFile(file));
        assertArrayEquals(bytes, server.file(new JSONArray(upload.finish().get(0)).getString(0)));

        MultipartUtility anonymous = new MultipartUtility(app, url, "", "UTF-8");
        anonymous.addFilePart("al", Uri.fromFile(file));
        assertThrows(IOException.class, anonymous::finish); // 401 without a session
    }
}
