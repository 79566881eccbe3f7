/*
 * A dialog preference that edits a whole-number setting from 1 to 60 with a SeekBar and stores it
 * as an int under CHANGE_SEC in the default SharedPreferences. onCreateDialogView builds the
 * layout, loads the stored value onto the bar and writes the label. onProgressChanged keeps the
 * label current while the user drags. onDialogClosed saves only on a positive result. The bar's
 * progress is zero-based, so getValue subtracts MIN_SEC when reading and onDialogClosed adds it
 * when writing.
 */
package in.solrato.ImageSearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Offset between bar progress and the stored value: progress 0 stores 1.
     */
    private static final int MIN_SEC			= 1;
    /**
     * Stored value used when the key is absent, which shows as progress 2.
     */
    private static final int OPT_SEEKBAR_DEF	= 3;
    private static final String OPT_SEEKBAR_KEY	= "CHANGE_SEC";
    private static final int LAYOUT_PADDING 	= 10;

    /**
     * Stays false while onCreateDialogView calls setProgress, so the listener skips that first
     * callback. The label is then written explicitly, and the flag is set to true afterwards.
     */
    private boolean blnInit = false;
    private SeekBar bar;
    private Context mContext;
    /**
     * Static, so it is shared by all instances; each constructor reassigns it.
     */
    private static SharedPreferences sp;
    private TextView text;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((text!=null) && (bar!=null) && blnInit) {
        	String strTmp = mContext.getString(R.string.seekbar_summary);
        	String strSec = " " + String.valueOf(bar.getProgress() + MIN_SEC);
        	// The " " prefix plus the last-two-character substring right-aligns the number to two
        	// characters before it replaces "###". Example: progress 4 gives " 5", and progress 59
        	// gives "60".
        	text.setText(strTmp.replace("###", strSec.substring(strSec.length()-2,strSec.length())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // none
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // none
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setPadding(LAYOUT_PADDING,LAYOUT_PADDING,LAYOUT_PADDING,LAYOUT_PADDING);
        layout.setOrientation(LinearLayout.VERTICAL);

        text = new TextView(mContext);
        layout.addView(text, new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.WRAP_CONTENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));

        bar = new SeekBar(mContext);
        bar.setOnSeekBarChangeListener(this);
        // A maximum of 59 plus MIN_SEC gives stored values from 1 to 60.
        bar.setMax(59);
        // SeekBar clamps the progress to 0..59, so a stored value outside 1..60 is shown at the
        // nearest end of the bar.
        bar.setProgress(getValue());
        layout.addView(bar, new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.FILL_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));

    	String strTmp = mContext.getString(R.string.seekbar_summary);
    	String strSec = " " + String.valueOf(bar.getProgress() + MIN_SEC);
    	text.setText(strTmp.replace("###", strSec.substring(strSec.length()-2,strSec.length())));

        blnInit = true;

        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            // Cancelling the dialog leaves the stored value unchanged.
            setValue(bar.getProgress() + MIN_SEC);
        }
    }

    private void setValue(int value) {
		SharedPreferences.Editor ed =  sp.edit();
		ed.putInt(OPT_SEEKBAR_KEY, value);
		// commit writes synchronously before returning.
		ed.commit();
    }

    private int getValue() {
    	return sp.getInt(OPT_SEEKBAR_KEY, OPT_SEEKBAR_DEF) - MIN_SEC;
    }
}
