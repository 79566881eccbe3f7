/*
 * Four constants; their declaration order fixes each constant's ordinal() value.
 */
package in.solrato.ImageSearch;

public enum MenuGridView {
	SELSLIDESHOW,
	SLIDESHOW,
	DOWNLOAD,
	SETTING
}
