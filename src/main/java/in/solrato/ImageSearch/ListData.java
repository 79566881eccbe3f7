/*
 * Pairs a Bitmap with a URL string in two public mutable fields.
 */
package in.solrato.ImageSearch;

import android.graphics.Bitmap;

public final class ListData {
	public Bitmap	bitmap;
	public String	url;
}
