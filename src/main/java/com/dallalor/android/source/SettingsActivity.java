/*
 * Builds the settings form in code: a radio group for the font size and two switches. Every
 * control starts from the stored value, and each change writes back under its own key with apply.
 */
package com.dallalor.android.source;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.onesignal.OneSignal;

/** The user's settings: the story font size, Celsius for the weather tile, and push alerts. Each change is stored at once. */
public class SettingsActivity extends BaseActivity
{
	/**
	 * FONT_SIZES holds the stored values and FONT_SIZE_LABELS the matching captions. Both arrays
	 * must keep the same length and order.
	 */
	private static final String[] FONT_SIZES = {"normal", "large", "extra_large"};
	private static final String[] FONT_SIZE_LABELS = {"Normal", "Large", "Extra large"};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContainer("");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);

		TextView fontSizeLabel = new TextView(this);
		fontSizeLabel.setText("Story font size");
		layout.addView(fontSizeLabel);
		RadioGroup fontSizes = new RadioGroup(this);
		String fontSize = sharedPrefs.getString("font_size", "normal");
		for (int i = 0; i < FONT_SIZES.length; i++)
		{
			RadioButton option = new RadioButton(this);
			// Ids start at 1 so that checkedId - 1 indexes FONT_SIZES. Choosing "Large" (id 2)
			// stores FONT_SIZES[1], "large".
			option.setId(i + 1);
			option.setText(FONT_SIZE_LABELS[i]);
			fontSizes.addView(option);
			// If the stored size is not in FONT_SIZES, no option starts checked.
			if (FONT_SIZES[i].equals(fontSize))
			{
				fontSizes.check(option.getId());
			}
		}
		// The listener is attached after the loop, so the check() call that restores the saved
		// option does not write the preference again.
		fontSizes.setOnCheckedChangeListener((group, checkedId) ->
				sharedPrefs.edit().putString("font_size", FONT_SIZES[checkedId - 1]).apply());
		layout.addView(fontSizes);

		// Celsius defaults to off.
		layout.addView(settingSwitch("Temperatures in Celsius", "celsiusEnabled", false, (button, isChecked) ->
				sharedPrefs.edit().putBoolean("celsiusEnabled", isChecked).apply()));
		// Push alerts default to on. Toggling also changes the OneSignal subscription, so the
		// stored flag and the push service stay in step.
		layout.addView(settingSwitch("Push alerts", "pushAlertsEnabled", true, (button, isChecked) -> {
			sharedPrefs.edit().putBoolean("pushAlertsEnabled", isChecked).apply();
			OneSignal.setSubscription(isChecked);
		}));
		frameLayout.addView(layout);
	}

	private Switch settingSwitch(String label, String key, boolean defaultValue, CompoundButton.OnCheckedChangeListener listener)
	{
		Switch setting = new Switch(this);
		setting.setText(label);
		// The preference key doubles as the view's tag, so findViewWithTag(key) can find the
		// switch.
		setting.setTag(key);
		// The stored value is applied before the listener is attached, so opening the screen
		// writes nothing.
		setting.setChecked(sharedPrefs.getBoolean(key, defaultValue));
		setting.setOnCheckedChangeListener(listener);
		return setting;
	}
}
