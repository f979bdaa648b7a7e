/*
 * Hosts NotebookEditFragment. The launch intent decides whether it opens an existing note or
 * starts a new one. The Host callbacks map the fragment's edit mode onto the base toolbar's
 * selection mode, whose done bar buttons call the fragment's discard and done handlers. While
 * editing, back and Up save through the fragment instead of leaving.
 */
package com.caltavex.mytoodle;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

/**
 * Allows viewing and editing notebook entries
 *
 */
public class NotebookEditActivity
	extends BaseToolbarActivity
	implements NotebookEditFragment.Host
{
	private NotebookEditFragment fragment;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		fragment = (NotebookEditFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);

		Intent intent = getIntent();
		// EDIT opens the note at the intent's data URI and locks the account spinner. INSERT may
		// carry a SELECTEDFOLDER extra that becomes the pending folder, read as 0 when absent.
		switch (intent.getAction())
		{
		case Intent.ACTION_EDIT:
			// editing an existing notebook
			fragment.setNoteUri(intent.getData());
			fragment.getAccountSpinner().setEnabled(false);
			break;

		case Intent.ACTION_INSERT:
			Log.d("NotebookEditActivity", "inserting");
			if (intent.hasExtra("SELECTEDFOLDER"))
				fragment.setPendingFolder(intent.getLongExtra("SELECTEDFOLDER",0));
			fragment.startEditing();
			break;

		default:
			Log.e("NotebookEditActivity", "Unknown action, exiting");
			finish();
			break;
		}
	}

	@Override
	public void setSaveEnabled(boolean enabled)
	{
		super.setSaveEnabled(enabled);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.notebook_edit_activity;
	}

	/**
	 * Called from fragment
	 */
	@Override
	public void onNoteDeleted() {
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The plain title is only set outside selection mode, where the done bar is not showing
		// its own title.
		if (!selecting)
			setActionBarTitle("Edit Note");

	}

	/**
	 * The Home/Up button behaves like the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case android.R.id.home:
			this.onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onNoteCreated()
	{
	}

	private void bindEditButtons()
	{
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				fragment.discardChanges();
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				fragment.onDone();
			}
		});
	}

	@Override
	public void setEditMode(boolean editing, String title)
	{
		// Listeners are bound on entering and cleared on leaving, so the cancel and done buttons
		// do nothing outside edit mode.
		super.setSelectionMode(editing);
		if (editing)
		{
			bindEditButtons();
			doneBarTitle.setText(title);
		}
		else
		{
			cancelButton.setOnClickListener(null);
			doneButton.setOnClickListener(null);
		}
	}

	@Override
	public void onNoteMissing()
	{
		if (fragment != null)
			finish();
	}

	@Override
	public boolean isEditing()
	{
		return selecting;
	}

	@Override
	public void onBackPressed()
	{
		// If onDone refuses an empty title the activity stays in edit mode. A back press after a
		// successful save leaves normally.
		if (isEditing())
			fragment.onDone();
		else
			super.onBackPressed();
	}
}
