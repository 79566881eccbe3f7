/*
 * A preference screen as its own activity; the framework saves each setting to the default shared
 * preferences as it changes.
 */
package in.solrato.ImageSearch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the screen from the settings resource.
		addPreferencesFromResource(R.xml.settings);
	}
}
