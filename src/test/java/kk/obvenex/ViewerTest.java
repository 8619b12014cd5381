/*
 * Robolectric tests of the full-screen viewer and the slideshow over images locked with lock().
 * They check files in the locker folder, the rows fileNames lists, and the Intents that get
 * started. Two helpers read what a page shows: one takes Glide's request from the ImageView's tag
 * and reads its "model" field by reflection; the other waits until the PhotoView holds a Glide
 * bitmap of a given aspect ratio. The viewer test is one long sequence in which each step builds
 * on the one before. Moving and deleting shrink the pager from three pages to one, a crop replaces
 * the remaining file, and unlocking empties the album and closes the screen.
 */
package kk.obvenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.inno.imagelockerpro.R;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.ImageItem;
import app.utils.AppLog;
import uk.co.senab.photoview.PhotoView;

public class ViewerTest extends LockerTestBase {

    @Test
    public void viewerSwipesHidesBarsSharesMovesDeletesCropsAndUnlocks() throws Exception {
        ArrayList<ImageItem> items = lock("Tom's", "v1", "v2", "v3");
        // Only v1 becomes a real PNG, so Glide and the crop screen can decode it. The other items
        // keep their plain contents.
        Files.copy(ONE_PNG.toPath(), new File(LOCKER, "v1").toPath(), StandardCopyOption.REPLACE_EXISTING);
        ImageViewerActivity viewer = open(ImageViewerActivity.class, new Intent(app, ImageViewerActivity.class)
                .putExtra("childlist", items).putExtra("position", 0)
                .putStringArrayListExtra("allfolders", new ArrayList<>(Arrays.asList("Holiday"))));
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Both built pages load their photos again. The pager has built only the current page and
        // its neighbour, so at position 0 they are v1 and v2.
        viewer.onConfigurationChanged(viewer.getResources().getConfiguration()); // turned: the photo is loaded again
        assertEquals("each page keeps its own photo", Arrays.asList("v1", "v2"), pages(pager));

        // Position 2 is v3, the item that share and move act on.
        pager.setCurrentItem(2);
        idle();
        viewer.findViewById(R.id.shareBut).performClick();
        idle();
        // Sharing copies the locked bytes to v3.jpg in AppLog.shareDir and sends that one copy.
        assertEquals("image v3", new String(Files.readAllBytes(new File(AppLog.shareDir, "v3.jpg").toPath())));
        Intent send = nextStarted(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        Toolbar toolbar = viewer.findViewById(R.id.my_awesome_toolbar);
        View bottom = viewer.findViewById(R.id.bottomLayout);
        PhotoView photo = find(pager, PhotoView.class);
        // A tap hides both bars, and a second tap shows them again. A second of idling lets each
        // change settle before the check.
        photo.getOnViewTapListener().onViewTap(photo, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        photo.getOnViewTapListener().onViewTap(photo, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        viewer.findViewById(R.id.move_images_but).performClick();
        // Item 0 is "Holiday", the only folder passed in "allfolders".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(Arrays.asList("v3.jpg"), fileNames("lockedfiles", "Holiday"));
        assertEquals(2, pager.getAdapter().getCount());
        // With v3 moved out, two pages remain, and the pager stays on index 1, which is v2.
        assertEquals(1, pager.getCurrentItem());

        viewer.findViewById(R.id.delete_but).performClick();
        List<Runnable> deleting = holdTasks();
        confirm();
        runHeld(deleting);
        pager.requestLayout(); // a layout pass while the delete finishes
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        idle();
        // v2 goes to the trash rows of the same album, and v1 stays locked.
        assertEquals(Arrays.asList("v2.jpg"), fileNames("trashtable", "Tom's"));
        assertEquals(Arrays.asList("v1.jpg"), fileNames("lockedfiles", "Tom's"));
        assertEquals(1, pager.getAdapter().getCount());

        // The page shows one.png, which is 120 by 90 (the 4:3 shape checked here).
        assertShows(pager, 120, 90); // one.png

        PagerAdapter before = pager.getAdapter();
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.imgviewer_crop, 0));
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        CropImageActivity cropper = open(CropImageActivity.class, crop.intent);
        Dialog settingUp = ShadowDialog.getLatestDialog(); // the crop screen's wait, until its box is placed
        idleUntil(() -> !settingUp.isShowing());
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        idleUntil(cropper::isFinishing);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(LOCKER, "v1").getPath(), size);
        // android-crop's starting box: 4/5 of the shorter side
        assertEquals("the locked file is now the crop", 72, size.outWidth);
        assertEquals(72, size.outHeight);
        byte[] cropped = Files.readAllBytes(new File(LOCKER, "v1").toPath());
        // Handing the crop result back makes the viewer build a new adapter, which then shows the
        // square crop.
        shadowOf(viewer).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        assertNotSame(before, pager.getAdapter());
        assertShows(pager, 72, 72);

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.imgviewer_slideshow, 0));
        Intent show = nextStarted(viewer);
        assertEquals(ImageSlideshowActivity.class.getName(), show.getComponent().getClassName());
        // The slideshow gets only the one item still locked.
        assertEquals(1, ((List<?>) show.getSerializableExtra("childlist")).size());

        viewer.findViewById(R.id.unlockimages_but).performClick();
        confirm();
        // Unlocking writes the cropped bytes to the album's folder under ObveNex_UnLocked_Pic,
        // removes the locker file and its row, and closes the viewer.
        assertArrayEquals(cropped, Files.readAllBytes(new File(SDCARD, "ObveNex_UnLocked_Pic/Tom's/v1.jpg").toPath()));
        assertFalse(new File(LOCKER, "v1").exists());
        assertEquals(0, fileNames("lockedfiles", "Tom's").size());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void slideshowShowsEachImageForTheSetIntervalThenFinishes() throws Exception {
        prefs.edit().putInt("slideshow", 1).commit(); // "3 Sec" in General settings
        ArrayList<ImageItem> items = lock("Tom's", "s1", "s2");
        ActivityController<ImageSlideshowActivity> controller = Robolectric.buildActivity(
                ImageSlideshowActivity.class, new Intent(app, ImageSlideshowActivity.class).putExtra("childlist", items));
        // Only created at first, so the image view and start time are taken before the slideshow's
        // timer begins.
        final ImageSlideshowActivity show = controller.create().get();
        final ImageView image = show.findViewById(R.id.imageview1);
        final long start = System.currentTimeMillis();
        controller.start().resume().visible();
        idleUntil(() -> shown(image).endsWith("/s1"));
        idleUntil(() -> shown(image).endsWith("/s2"));
        // 3000 ms is the "3 Sec" interval. The finish check below waits one more interval after
        // the last image: 6000 ms.
        assertTrue("second image after 3 s", System.currentTimeMillis() - start >= 3000);
        assertFalse(show.isFinishing());
        idleUntil(show::isFinishing);
        assertTrue("ends 3 s after the last image", System.currentTimeMillis() - start >= 6000);
        assertEquals(show.getString(R.string.slideshow_finished), ShadowToast.getTextOfLatestToast());
        controller.pause(); // as the system does after finish(); stops the timer, which else ticks into later tests
    }

    /** Waits for the page's PhotoView to show a loaded bitmap of the photo's shape (Glide fits it to the page). */
    private static void assertShows(ViewPager pager, int width, int height) throws Exception {
        PhotoView photo = find(pager, PhotoView.class);
        idleUntil(() -> {
            Drawable shown = photo.getDrawable();
            if (shown instanceof TransitionDrawable) { // Glide's cross-fade from the empty page
                // Layer 1 of Glide's cross-fade is the drawable being faded in.
                shown = ((TransitionDrawable) shown).getDrawable(1);
            }
            // The ratio is compared by cross-multiplying, which avoids integer division. A 120 by
            // 90 photo fitted to 320 by 240 gives 320 × 90 = 240 × 120 = 28800.
            return shown instanceof GlideBitmapDrawable && ((GlideBitmapDrawable) shown).getBitmap().getWidth()
                    * height == ((GlideBitmapDrawable) shown).getBitmap().getHeight() * width;
        });
    }

    /** The locked files that the pager's pages show, sorted. */
    private static List<String> pages(ViewPager pager) throws Exception {
        List<String> files = new ArrayList<>();
        // Only pages the pager has built are children, so this covers the current page and its
        // neighbours, not every item.
        for (int i = 0; i < pager.getChildCount(); i++) {
            files.add(new File(shown(find(pager.getChildAt(i), PhotoView.class))).getName());
        }
        Collections.sort(files);
        return files;
    }

    /** The file the image view was last asked to show (the model of Glide's request on it). */
    private static String shown(ImageView view) throws Exception {
        // The check relies on Glide keeping its request in the view's tag.
        Object request = view.getTag();
        if (request == null) {
            // A view with no request gives "", which matches no file name, so endsWith waits keep
            // waiting.
            return "";
        }
        // getDeclaredField finds only fields declared on the request's own class. If the field is
        // missing there, NoSuchFieldException is thrown.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return String.valueOf(model.get(request));
    }

}
