/*
 * Starts the package's launcher activity under Robolectric with native graphics, prints the
 * visible text of its view tree, and saves a PNG of the whole window. launcher() finds the
 * activity class through the package manager. print() walks the views depth first.
 */
package cz.solledor.mobile.itinerary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the manifest's launcher activity against the stand-in server, prints what its
 * screen shows and writes a picture of it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    private static final String PACKAGE = "cz.solledor.mobile.itinerary";

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(launcher()).setup().get();
        waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root);
        // The bitmap takes the laid-out size of the decor view; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcher() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            launchers.add(info.activityInfo.name);
        }
        String name = null;
        // the first launcher entry in the manifest's order
        for (ActivityInfo activity : pm.getPackageInfo(PACKAGE, PackageManager.GET_ACTIVITIES).activities) {
            // The name == null check keeps the first match; later launcher entries are passed
            // over.
            if (name == null && launchers.contains(activity.name)) {
                name = activity.name;
            }
        }
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A Spinner with a selection prints like "[Brno v]" and its children are not visited. A
        // Spinner with no selection falls through to the ViewGroup branch.
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println("  [" + ((Spinner) view).getSelectedItem() + " v]");
            return;
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text shows the hint in parentheses, for example "(Password)"; a null hint
            // prints as "(null)".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
