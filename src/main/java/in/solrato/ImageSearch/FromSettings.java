/*
 * Shows a preference screen built from the from_setting resource through PreferenceActivity.
 */
package in.solrato.ImageSearch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FromSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.from_setting);
	}
}
