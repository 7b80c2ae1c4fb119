/*
 * Fills the base activity's frame with a two-line ListView backed by a cursor over the inbox
 * table.
 */
package com.dallalor.android.source;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/** The push messages received, newest first, each with its title and text. */
public class InboxView extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContainer("");
		ListView messages = new ListView(this);
		// SimpleCursorAdapter needs an _id column, which getInboxMessages selects. With flags 0
		// the cursor is never requeried, so messages stored while this screen is open show only
		// once it is created again.
		messages.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, MainAppDelegate.getDataSource().getInboxMessages(),
				new String[] {"title", "body"}, new int[] {android.R.id.text1, android.R.id.text2}, 0));
		frameLayout.addView(messages);
	}
}
