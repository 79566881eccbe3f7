/*
 * Maps each source choice to a fixed integer code. valueOf(int) scans values() and returns null
 * for an unlisted code such as 1.
 */
package in.solrato.ImageSearch;

/**
 * FromTypeクラス
 * 
 */
public enum FromType {
	ALL(0), GOOGLE(2), FLICKR(3), PICASA(4), IMGUR(5), TWITPIC(6), PHOTOZOU(7), HATENA_KEYWORD(
			8), HATENA_TAG(9), INSTAGRAM(10), OVER(11);
	private int intValue;

	FromType(int anIntValue) {
		intValue = anIntValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public static FromType valueOf(int anIntValue) {
		for (FromType d : values()) {
			if (d.getIntValue() == anIntValue) {
				return d;
			}
		}
		return null;
	}

}
