/*
 * Robolectric tests of the home screen against the backend: the three tab rows and the pager stay
 * in step, and two back presses close to each other exit and clear the user. On the "my" tab, the
 * user's name and phone fall back to the e-mail when the language is 2 and the name is null. An
 * avatar taken by camera or picked from the gallery goes through a crop request and an upload; the
 * uploaded bytes are then read back from the server. pick and cropAndUpload must run in that
 * order, because the crop request is the next started activity after a pick result.
 */
package com.obbetia.ApartmentLock.main.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.ApartmentLock.BackendTest;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.utils.ImageUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Home screen tabs and exit, and the "my" tab: user lines, version screen, avatar change. */
public class HomeAndMyTabTest extends BackendTest {

    /**
     * The app language is static configuration shared across tests, so each test resets it to 0.
     */
    @After
    public void resetLanguage() {
        Configure.setAppLanguage(0);
    }

    private MainActivity home() {
        loginAsTenant();
        return launch(MainActivity.class);
    }

    /**
     * Idling the main looper after the click lets the fragment attach before the fragment manager
     * is searched.
     */
    private static MyFragment myTab(MainActivity main) {
        click(main, R.id.tab_iv_2_l);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) return (MyFragment) f;
        }
        throw new AssertionError("my tab not shown");
    }

    @Test
    public void tabsSwitchPagesAndTwoQuickBackPressesExit() {
        MainActivity main = home();
        ViewPager pager = main.findViewById(R.id.viewpager);
        int[] tabs = {R.id.tab_iv_0, R.id.tab_iv_1, R.id.tab_iv_2};
        int[] rows = {R.id.tab_iv_0_l, R.id.tab_iv_1_l, R.id.tab_iv_2_l};
        // For each tab clicked, the pager shows that page and exactly that tab icon is selected.
        for (int t : new int[]{2, 1, 0}) {
            click(main, rows[t]);
            assertEquals(t, pager.getCurrentItem());
            for (int i = 0; i < 3; i++) assertEquals(i == t, main.findViewById(tabs[i]).isSelected());
        }
        // Changing the page on the pager alone also moves the selection.
        pager.setCurrentItem(2, false);
        assertTrue(main.findViewById(R.id.tab_iv_2).isSelected());

        main.onBackPressed();
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        // Waiting 1500 ms lets the exit window lapse, so the next press only shows the toast
        // again. The press right after it exits and clears the current user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(MainActivity.getCurrentUser());
    }

    @Test
    public void myTabShowsUserAndOpensVersionScreen() {
        MainActivity main = home();
        MyFragment my = myTab(main);
        TextView name = main.findViewById(R.id.username), phone = main.findViewById(R.id.userphone);
        assertEquals("Li Ming", name.getText().toString());
        assertEquals(PHONE, phone.getText().toString());
        // With language 2 and no name, both the name line and the phone line show the e-mail.
        Configure.setAppLanguage(2);
        MainActivity.getCurrentUser().setName(null);
        my.onResume();
        assertEquals("tenant@example.com", name.getText().toString());
        assertEquals("tenant@example.com", phone.getText().toString());

        click(main, R.id.rl_my_about);
        Activity version = open(main, MyVersionActivity.class);
        assertTrue(((TextView) version.findViewById(R.id.tx_version_name)).getText().toString().contains("1.0"));
    }

    @Test
    public void avatarFromCameraOrGalleryIsCroppedUploadedAndShown() throws Exception {
        MainActivity main = home();
        MyFragment my = myTab(main);
        // temp_repair.jpg is both where the camera writes its photo and where the crop writes its
        // output.
        File photo = new File(Environment.getExternalStorageDirectory(), "temp_repair.jpg");

        writeImage(photo, Color.RED);
        // Request codes used by the screen: 1 for the camera, 2 for the gallery, 3 for the crop.
        IntentForResult camera = pick(main, R.id.btn_take_photo, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera returns no data, so the screen has to read the photo from the file.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String first = cropAndUpload(main, photo);

        File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        writeImage(picked, Color.BLUE);
        IntentForResult gallery = pick(main, R.id.btn_pick_photo, 2);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The second upload leaves a different head path on the server than the first.
        assertNotEquals(first, cropAndUpload(main, picked));
    }

    private static void writeImage(File file, int color) throws Exception {
        // A 40×40 image in a solid colour, so each source and the crop output can be told apart.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the head, then the dialog button, and returns the request started for requestCode. */
    private static IntentForResult pick(MainActivity main, int button, int requestCode) {
        click(main, R.id.head);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Drains the recorded for-result starts until one has the wanted code; any others are
        // skipped.
        for (IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode == requestCode) return r;
        }
        throw new AssertionError("no request " + requestCode);
    }

    /** Answers the crop request for the source image; returns the head path the server then holds. */
    private String cropAndUpload(MainActivity main, File source) throws Exception {
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop must be asked for the source file, and must write its output to
        // temp_repair.jpg.
        assertEquals(source.getName(), crop.intent.getData().getLastPathSegment());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "temp_repair.jpg").getPath(), out.getPath());
        // Stands in for the crop app by writing a green image to the output path.
        writeImage(new File(out.getPath()), Color.GREEN); // the crop app's output
        // Clearing toasts lets the wait see only the success toast from this upload.
        ShadowToast.reset();
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.head)).getDrawable()).getBitmap();

        // Logs in again so the head path comes from the server's answer rather than from the local
        // user.
        MainActivity.setUser(null);
        loginAsTenant();
        String path = MainActivity.getCurrentUser().getHeadUrlLarge();
        try (InputStream in = new URL(ApiManager.BASE_URLhead + "/" + path).openStream()) {
            // The image served at that path must be byte-for-byte what the shown bitmap encodes
            // to, so the uploaded image is exactly the one displayed.
            assertArrayEquals(Base64.decode(ImageUtil.bitmapToBase64(shown), Base64.DEFAULT), in.readAllBytes());
        }
        return path;
    }
}
