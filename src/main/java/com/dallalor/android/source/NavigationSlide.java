/*
 * Builds the drawer's column of tappable text rows from the buttons stored for one container, in
 * stored order. Each tap starts the intent ActionHandler builds and then closes the drawer through
 * the activity.
 */
package com.dallalor.android.source;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** The drawer's content: one row per button of a container. */
public class NavigationSlide
{
	private BaseActivity activity;

	public NavigationSlide(BaseActivity activity)
	{
		this.activity = activity;
	}

	/** The container's buttons, or null when it has none. */
	public LinearLayout getView(final String container)
	{
		List<ButtonSetup> buttons = MainAppDelegate.getDataSource().getButtonsFromContainer(container);
		// Callers must handle null. It comes back for a container with no stored buttons,
		// including a name that is not in the table.
		if (buttons.isEmpty())
		{
			return null;
		}
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (final ButtonSetup button : buttons)
		{
			TextView row = new TextView(activity);
			row.setText(button.getTitle());
			row.setTextSize(18);
			row.setPadding(32, 24, 32, 24);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					ActionHandler actionHandler = new ActionHandler(activity);
					activity.startActivity(actionHandler.getSingleIntent(button.getAction(), button.getTitle(), button.getData(), button.getExtra(),
							container, button.getAdZone(), container + "/" + button.getTitle(), false));
					// The drawer is closed after startActivity, so it is already shut when the
					// user comes back to this activity.
					activity.closeNavigation();
				}
			});
			layout.addView(row);
		}
		return layout;
	}
}
