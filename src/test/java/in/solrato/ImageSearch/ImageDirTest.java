/*
 * Drives the local-gallery flow from folder list to grid to slideshow under Robolectric. PNG files
 * are written to the emulated external storage and their paths are added to MediaStoreProvider.
 * That provider is then registered under the "media" authority, so the screens' MediaStore queries
 * see only these files. Each screen's started Intent is captured and used to build the next
 * activity, so the extras travel as they would on a device. MediaStoreProvider.files is static and
 * shared with other tests, and its order decides the row IDs the provider hands out.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(AppTestRunner.class)
public class ImageDirTest {

	/**
	 * Writes a 64x48 PNG at external storage/folder/name, creating any missing parent folders, and
	 * returns its path. The try-with-resources closes the stream before the path is used. The same
	 * path is later both registered with the provider and decoded for the thumbnail stub.
	 */
	static String picture(String folder, String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void foldersAreListedWithCountsAndOpenTheirImagesInTheGridAndSlideshow() throws Exception {
		// The list is static, so leftovers from another test would add folders and break the
		// expected count of 3.
		MediaStoreProvider.files.clear();
		MediaStoreProvider.files.add(picture("DCIM/Camera", "a.png"));
		MediaStoreProvider.files.add(picture("DCIM/Camera", "b.png"));
		MediaStoreProvider.files.add(picture("Pictures/Trips", "c.png"));
		// Registration must come before the activity is built, so the screen's queries reach this
		// provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Every thumbnail request returns this decoded bitmap, which is why the row's thumbnail
		// view ends up with a non-null drawable.
		ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(MediaStoreProvider.files.get(0)));

		ActivityImageDir dir = Robolectric.buildActivity(ActivityImageDir.class).setup().get();
		ListView list = (ListView) dir.findViewById(R.id.ListDir);
		shadowOf(list).populateItems();
		// There are three rows: the all-images entry first, then one per folder. Each folder label
		// is "/" plus the last folder name plus its image count. For example, DCIM/Camera holding
		// a.png and b.png gives "/Camera (2)".
		assertEquals(3, list.getCount());
		assertEquals(dir.getString(R.string.dir_all), ((TextView) list.getChildAt(0).findViewById(R.id.DirName)).getText().toString());
		assertEquals("/Camera (2)", ((TextView) list.getChildAt(1).findViewById(R.id.DirName)).getText().toString());
		assertEquals("/Trips (1)", ((TextView) list.getChildAt(2).findViewById(R.id.DirName)).getText().toString());
		ImageView thumb = (ImageView) list.getChildAt(1).findViewById(R.id.DirImageThumb);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		assertNotNull(thumb.getDrawable());

		// Clicking row 1 (Camera) must start the grid with LOCAL_MODE set.
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(dir).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("LOCAL_MODE", false));
		final ActivityGridView grid = Robolectric.buildActivity(ActivityGridView.class, intent).setup().get();
		final GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
		// Loading is not immediate, so the test polls until both images are counted and laid out
		// as grid children.
		Host.waitFor(() -> view.getCount() == 2 && view.getChildCount() == 2);
		// The first local message is a.png, which is files.get(0), so the folder's images arrive
		// in path order.
		assertEquals(MediaStoreProvider.files.get(0), MyMessage.getInstance().getLocalMessages().get(0).getImage());

		// Tapping the second cell opens the slideshow with both spellings of the local-mode flag
		// set.
		GridTest.tap(grid, 1);
		Intent slideshow = shadowOf(grid).getNextStartedActivity();
		assertTrue(slideshow.getBooleanExtra("LocalMode", false));
		assertTrue(slideshow.getBooleanExtra("LOCAL_MODE", false));
		final ActivitySlideShow show = Robolectric.buildActivity(ActivitySlideShow.class, slideshow).setup().get();
		// The test waits for a selected gallery view and a drawn main image before reading the
		// position, which must be the tapped index 1.
		Host.waitFor(() -> SlideShowTest.gallery(show).getSelectedView() != null
				&& SlideShowTest.image(show).getDrawable() != null);
		assertEquals(1, SlideShowTest.gallery(show).getSelectedItemPosition());
	}
}
