/*
 * Keeps the set bitmap and the suggested size in static fields, so the test reads them without the
 * WallpaperManager instance, and the getters return what suggestDesiredDimensions stored.
 */
package in.solrato.ImageSearch;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper service, for the wallpaper test: Robolectric 4.18.1's own shadow of
 * WallpaperManager can't be loaded at SDK 35 on Java 17 (it names a newer SDK's class). It keeps
 * the suggested size and the bitmap that is set.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
	/**
	 * Static, so values persist across instances and tests in the JVM; width and height stay 0
	 * until suggestDesiredDimensions is called.
	 */
	static Bitmap wallpaper;
	static int width;
	static int height;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		wallpaper = bitmap;
	}

	@Implementation
	protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
		width = minimumWidth;
		height = minimumHeight;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return width;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return height;
	}
}
