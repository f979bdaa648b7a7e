/*
 * Edits one notebook entry: the title inline in an EditText, the body through
 * NoteEditDialogFragment opened by tapping the NoteWebView, and the account and folder through two
 * spinners. The note lives behind noteUri in a content provider. loadNote reads it into a
 * NotebookWrapper, showNote pushes a wrapper into the widgets, and saveNote copies the widgets
 * back and then updates the row or inserts a new one. Edit mode belongs to the Host activity,
 * which this fragment drives through setEditMode and queries through isEditing. Because a user's
 * folder selection saves the note, spinner listeners are detached or muted with suppressSelection
 * while values are set from code.
 */
package com.caltavex.mytoodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.mytoodle.adapter.AccountAdapter;
import com.caltavex.mytoodle.adapters.PageSpinnerAdapter;
import com.caltavex.mytoodle.provider.NotebookTable;
import com.caltavex.mytoodle.provider.NotebookWrapper;
import com.caltavex.mytoodle.util.IconFont;

import java.util.Calendar;
import java.util.Set;

public class NotebookEditFragment
	extends Fragment
	implements NoteWebView.Listener, BaseToolbarActivity.OnDoneListener, NoteEditDialogFragment.OnNoteSetListener {
	/**
	 * Kept from onAttach. selectFolder builds its adapter with it.
	 */
	private Activity activity;
	private SharedPreferences prefs;
	private com.caltavex.mytoodle.util.DoneBarEditText titleField;
	private NoteWebView noteView;
	private Spinner accountSpinner;
	private TextView addedView;
	private TextView modifiedView;
	private Spinner folderSpinner;
	private TextView folderLabel;
	private Typeface iconTypeface;

	private Uri noteUri = null; // null for a new note
	/**
	 * Body text exactly as stored. The web view gets a linkified copy, but copyFieldsTo saves this
	 * raw value.
	 */
	private String noteText = "";
	/**
	 * Set in onResume. On large screens the web view is re-inflated before each load, and
	 * exitEditMode leaves the action bar title alone.
	 */
	private boolean screenLarge = false;
	/**
	 * True while showNote or resetFields set widgets from code, so folderSelectedListener does not
	 * save.
	 */
	private boolean suppressSelection = false;

	/**
	 * enterEditField compares getEditMode with its mode string, such as "Edit Title", to skip
	 * re-entering a mode that is already active.
	 */
	interface Host
	{
		void setEditMode(boolean editing, String title);
		void setSaveEnabled(boolean enabled);
		String getEditMode();

		void onNoteDeleted();
		void onNoteCreated();

		void onNoteMissing();

		boolean isEditing();

		void setActionBarTitle(String title);
	}
	private Host host;

	private AccountAdapter accountAdapter;
	private PageSpinnerAdapter folderAdapter;
	/**
	 * Static, so every instance shares it. The activity sets it before the fragment resumes and
	 * onStop resets it to 0. Only values above 0 are treated as a folder.
	 */
	private static long pendingFolder = 0;

	final View.OnKeyListener keyListener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Acts on the key release only. Returning false still lets the key reach default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				onDone();

			return false;
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			host = (Host)activity;
		}
		catch (ClassCastException ex)
		{
			// Rethrown with a message naming the required interface, since every callback below
			// goes through host.
			throw new ClassCastException(activity.toString() + " must implement NotebookEditFragment.Host");
		}
		this.activity = activity;
	}

	private TextWatcher titleWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			// Save stays disabled for an empty title, matching saveNote and onDone, which refuse
			// one.
			if (editable.length() > 0)
				host.setSaveEnabled(true);
			else
				host.setSaveEnabled(false);
		}
	};

	private void bindTitleListeners()
	{
		titleField.setOnKeyListener(keyListener);
		titleField.setDoneBarCallbacks(this);
		titleField.addTextChangedListener(titleWatcher);
		titleField.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Enters title edit mode on ACTION_UP. Returning false lets the EditText still
				// handle the touch itself.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP)
				{
					enterEditField("Edit Title", titleField);
				}
				return false;
			}
		});
		titleField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent)
			{
				boolean handled = false;
				// The keyboard's Done action saves the same way the done button does.
				if (action == EditorInfo.IME_ACTION_DONE)
				{
					onDone();
					handled = true;
				}
				return handled;
			}
		});
	}

	private void enterEditField(String editMode, EditText field)
	{
		// Does nothing when this mode is already active, so repeated taps don't reload the field
		// and move the cursor.
		if (!host.getEditMode().equals(editMode))
		{
			host.setEditMode(true, editMode);
			getActivity().invalidateOptionsMenu();
			showKeyboardFor(field);
			// The field is refilled from the stored row, with the cursor at the end. For a new
			// note loadNote returns null and the typed text is kept.
			NotebookWrapper notebook = loadNote();
			if (notebook != null)
			{
				// Any mode other than "Edit Title" reads the note body.
				String text = editMode.equals("Edit Title") ? notebook.getNotebook().title : notebook.getNotebook().text;

				field.setText(text.isEmpty() ? "" : text);
				field.setSelection(text.length());
			}
		}
	}

	public void startEditing()
	{
		host.setEditMode(true, "Edit Title");
		// Called for a new note. The save button follows the title's current length, as
		// titleWatcher does for later edits.
		if (titleField.length() == 0)
			((Host) getActivity()).setSaveEnabled(false);
		else
			((Host) getActivity()).setSaveEnabled(true);
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();

		showKeyboardFor(titleField);
		titleField.requestFocus();
		titleField.performClick();
	}

	private void showKeyboardFor(View view)
	{
		// The keyboard is only forced up when the view actually took focus.
		if (view.requestFocus())
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the spinners and labels found there already exist.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Account list
		accountAdapter = new AccountAdapter(getActivity(), android.R.layout.simple_spinner_item);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountAdapter);
		// With zero or one account there is nothing to choose, so the spinner is hidden.
		if (accountAdapter.getCount() <= 1)
			accountSpinner.setVisibility(View.GONE);
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Changing the account points the folder list at that account's folders.
				folderAdapter.setAccountId(accountAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// Folder list
		folderLabel.setTypeface(iconTypeface);
		folderLabel.setText(IconFont.getGlyphByAlias("Folder"));
		folderLabel.setTextColor(getActivity().getResources().getColor(R.color.orange));
		folderSpinner = (Spinner)getView().findViewById(R.id.notebook_edit_spinner_folder);
		// Starts on the first account's folders, matching the account spinner's initial position.
		// selectFolder may replace this adapter later.
		folderAdapter = new PageSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, PageSpinnerAdapter.SHOW_NO_FOLDER | PageSpinnerAdapter.FILTER_SELECTED_ONLY, accountAdapter.getItem(0), false);
		folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		folderSpinner.setAdapter(folderAdapter);
		// The retained instance keeps the fields held here across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.notebook_edit_fragment, container, false);

		// On large screens this layout's own toolbar is hidden.
		if (TaskListActivity.isLargeScreen())
			((Toolbar)v.findViewById(R.id.toolbar)).setVisibility(View.GONE);

		titleField = (com.caltavex.mytoodle.util.DoneBarEditText)v.findViewById(R.id.notebook_title);
		noteView = (NoteWebView)v.findViewById(R.id.webview);
		// Full height here, so the overflow flags passed to onLayoutChanged do not matter.
		noteView.expand(); // start with the note view expanded
		noteView.setListener(this);
		accountSpinner = (Spinner)v.findViewById(R.id.spinner_account);
		addedView = (TextView)v.findViewById(R.id.notebookAdded);
		modifiedView = (TextView)v.findViewById(R.id.notebookModified);
		folderLabel = (TextView)v.findViewById(R.id.notebook_edit_folder_minicon);
		// Icon font for folderLabel, applied in onActivityCreated.
		iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "minicons.ttf");
		return v;
	}


	/**
	 * Selects the given folder, rebuilding the folder list to include it if it is not there yet.
	 * @param folderId - new folder to select
	 */
	private void selectFolder(long folderId)
	{
		// attempt a direct selection without changing the list
		folderSpinner.setSelection(folderAdapter.positionOf(folderId));
		// A folder outside the filtered list leaves some other item selected, so the ids differ.
		// The list is then rebuilt for the selected account with folderId included. Math.max turns
		// a missing selection (-1) into the first account. Example: if folder 42 is not listed,
		// the selected id is not 42, so a new adapter including 42 is set and 42 is selected.
		if (folderSpinner.getSelectedItemId() != folderId)
		{
			// Rebuild the filtered folder list with this folder included and reapply the selection
			folderAdapter = new PageSpinnerAdapter(
					this.activity, android.R.layout.simple_spinner_item,
					PageSpinnerAdapter.SHOW_NO_FOLDER | PageSpinnerAdapter.FILTER_SELECTED_ONLY,
					accountAdapter.getItem(Math.max(accountSpinner.getSelectedItemPosition(), 0)),
					folderId);
			folderSpinner.setAdapter(folderAdapter);
			folderSpinner.setSelection(folderAdapter.positionOf(folderId));
		}
	}

	public Spinner getAccountSpinner()
	{
		return accountSpinner;
	}

	private void hideUnlessPreferred(String prefName, View v)
	{
		// Only hides: a row is gone unless its preference is true, and nothing here shows it
		// again.
		if (!prefs.getBoolean(prefName, false))
			v.setVisibility(View.GONE);
	}

	private void hideRowById(String prefName, int id)
	{
		// Skipped before the view exists.
		if (getView() != null)
		{
			View v = getView().findViewById(id);
			hideUnlessPreferred(prefName, v);
		}
	}

	public void applyFolderVisibility()
	{
		hideRowById("preference_fields_used_folder", R.id.folder_row);
	}

	@Override
	public void onResume() {
		super.onResume();

		applyFolderVisibility();
		// An existing note is re-read from the provider on every resume, so changes stored
		// elsewhere show up.
		if (noteUri != null)
			showNote(loadNote());

		bindTitleListeners();
		// The size bits of screenLayout are ordered values, so >= LARGE also covers XLARGE.
		screenLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		// Checked after the stored note is shown, so when both apply, the pending folder's wrapper
		// is what the widgets display.
		if (pendingFolder > 0)
		{
			// show a note in the pending folder without committing it to the database
			NotebookWrapper wrapper = new NotebookWrapper();
			wrapper.getNotebook().folder = pendingFolder;
			this.showNote(wrapper);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Leaving while editing goes through onDone, which saves only with a non-empty title. The
		// pending folder is cleared so the next opened note does not inherit it.
		if (host.isEditing())
			onDone();
		NotebookEditFragment.setPendingFolder(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void showNote(NotebookWrapper notebook)
	{
		// A null wrapper, such as loadNote returns for a missing row, leaves the widgets
		// unchanged.
		if (notebook != null) {
			// Disconnect the folder listener so that selecting the folder here doesn't trigger a save
			folderSpinner.setOnItemSelectedListener(null);
			// The account first: a folder missing from the list is looked up in the selected account's folders
			accountSpinner.setSelection(accountAdapter.getPosition(notebook.getAccount()));
			selectFolder(notebook.getNotebook().folder);

			suppressSelection = true;
			titleField.setText(notebook.getNotebook().title);
			noteText = notebook.getNotebook().text;
			// On large screens, replace the web view with a freshly inflated one before loading the content
			if (screenLarge)
				noteView = noteView.reinflateIn(getActivity());
			// The text is loaded after any re-inflation, so the fresh view is the one that shows
			// it.
			noteView.setContent(noteText);


			Long added = notebook.getNotebook().added;
			// Times are stored in seconds and formatted from milliseconds, and 0 means unset and
			// shows nothing. Example: added 1500000 is passed as 1500000000 ms.
			addedView.setText((added == 0 ? "" : " ADDED: " + DateUtils.formatDate(added * 1000, getActivity())));
			Long modified = notebook.getNotebook().modified;
			modifiedView.setText((modified == 0 ? "" : " EDITED: " + DateUtils.formatDate(modified * 1000, getActivity())));
			// The current position is reapplied without animation before the listener is
			// reattached. From then on a folder choice saves the note.
			folderSpinner.setSelection(folderSpinner.getSelectedItemPosition(), false);
			folderSpinner.setOnItemSelectedListener(folderSelectedListener);
			suppressSelection = false;
		}
	}

	public NotebookWrapper loadNote()
	{
		NotebookWrapper notebook = null;
		if (noteUri != null)
		{
			Set<String> names = NotebookTable.columnMap.keySet();
			// Requests every column NotebookTable maps. Only a result of exactly one row becomes a
			// wrapper; otherwise null is returned and callers treat the note as missing.
			Cursor c = getActivity().getContentResolver().query(noteUri, names.toArray(new String[names.size()]), null, null, null);

			if (c.getCount() == 1)
			{
				c.moveToFirst();
				notebook = new NotebookWrapper();
				notebook.readFromCursor(c);
			}
			c.close();
		}
		return notebook;
	}

	public void setNoteUri(Uri noteUri)
	{
		this.noteUri = noteUri;
	}

	private void copyFieldsTo(NotebookWrapper notebook)
	{
		// Overwrites only title, text, folder and account. The id and timestamps keep whatever the
		// wrapper already had.
		notebook.getNotebook().title = titleField.getText().toString();
		notebook.getNotebook().text = noteText;
		notebook.getNotebook().folder = folderSpinner.getSelectedItemId();
		// The first account when none is selected, as after showing a new note's folder (no account yet)
		notebook.setAccount(accountAdapter.getItem(Math.max(accountSpinner.getSelectedItemPosition(), 0)));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// While editing, the done bar replaces the menu, so the group and delete are hidden.
		// Delete only appears for a saved note.
		boolean noteExists = noteUri != null;

		if (host.isEditing())
		{
			menu.setGroupVisible(R.id.notebook_edit_menu_group, false);
			menu.findItem(R.id.menu_delete).setVisible(false);
		}
		else
		{
			menu.setGroupVisible(R.id.notebook_edit_menu_group, true);
			menu.findItem(R.id.menu_delete).setVisible(noteExists);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.notebook_edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A new note has nothing to delete, so every item goes to default handling.
		if (noteUri == null)
			return super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case R.id.menu_delete:
				Log.d("NotebookEditFragment", "deleting:" + noteUri);
				new AlertDialog.Builder(getActivity())
						.setMessage("Delete this note?")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// The row is deleted first, then the host is told, and the
								// activity finishes on onNoteDeleted.
								getActivity().getContentResolver().delete(noteUri, null, null);
								host.onNoteDeleted();
								Toast.makeText(getActivity(), "Note deleted.", Toast.LENGTH_LONG).show();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// do nothing
							}
						}).create().show();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void saveNote()
	{
		// Updates the row at noteUri or inserts a new one, then redisplays the saved values with
		// showNote. An empty title returns without saving.
		Log.d("NotebookEditFragment", "save");
		// Can't save without a title
		if (titleField.getText().length() == 0)
			return;
		NotebookWrapper notebook = new NotebookWrapper();
		if (noteUri != null)
		{
			Log.d("NotebookEditFragment", "updating:" + noteUri);
			// Save the old row data before it is overwritten so we can use it in the update
			Cursor c = getActivity().getContentResolver().query(noteUri, null, null, null, null);
			// Fields not edited here are carried over from the current row. With no row, the
			// wrapper keeps its defaults.
			if (c.moveToNext())
				notebook.readFromCursor(c);
			c.close();
			copyFieldsTo(notebook);
			// stamp the modification time
			notebook.getNotebook().modified = Calendar.getInstance().getTimeInMillis() / 1000;
			// Timestamps are whole seconds: the millisecond clock is divided by 1000, dropping the
			// remainder.
			getActivity().getContentResolver().update(noteUri, notebook.toContentValues(), null, null);
			// refresh the display with the saved values
			this.showNote(notebook);
		}
		else
		{
			// Save a new note..
			notebook.getNotebook().id = RandomIds.nextRandomLong();
			// initialise folder to pending folder
			if (pendingFolder > 0)
				notebook.getNotebook().folder = pendingFolder;
			// copy any new values from fields into notebook object
			copyFieldsTo(notebook);
			// stamp the creation and modification times
			notebook.getNotebook().added = notebook.getNotebook().modified = Calendar.getInstance().getTimeInMillis() / 1000;
			// The returned URI becomes noteUri, so later saves update this row instead of
			// inserting again.
			noteUri = getActivity().getContentResolver().insert(NotebookTable.contentUri, notebook.toContentValues());
			// refresh the display with the saved values
			this.showNote(notebook);
			host.onNoteCreated();
		}
	}

	public void discardChanges()
	{
		// The focused view is read before exitEditMode changes the screen. Only a focused title is
		// reverted to its stored value.
		int focused = getActivity().getCurrentFocus() != null ? getActivity().getCurrentFocus().getId() : View.NO_ID;
		// clear any error left on the title field
		titleField.setError(null);

		// like onDone(), but without saving
		exitEditMode();

		NotebookWrapper wrapper = loadNote();
		switch (focused)
		{
		case R.id.notebook_title:
			if (wrapper != null)
				titleField.setText(wrapper.getNotebook().title);
			titleField.clearFocus();
			break;
		}

		// there is no saved note to return to
		if (wrapper == null)
			host.onNoteMissing();
	}

	public void exitEditMode()
	{
		// The plain title is restored only on small screens.
		host.setEditMode(false, "");
		if (!screenLarge)
			host.setActionBarTitle("Edit Note");
		// show the menu that went away when the done button appeared
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Leaves edit mode and saves the note; the title must not be empty.
	 */
	@Override
	public void onDone()
	{
		// Can't save without a title
		if (titleField.getText().length() == 0)
		{
			titleField.setError("Title cannot be empty.");
			return;
		}
		else
			titleField.setError(null);

		// Same order as discardChanges: read focus, leave edit mode, unfocus the title, then save.
		int focused = getActivity().getCurrentFocus() != null ? getActivity().getCurrentFocus().getId() : View.NO_ID;

		exitEditMode();

		switch (focused)
		{
		case R.id.notebook_title:
			titleField.clearFocus();
			break;
		}

		// saveNote redisplays the stored values, so the widgets show what was written.
		saveNote();

		if (titleField.getText().length() > 0)
			Toast.makeText(getActivity(), "Note saved.", Toast.LENGTH_LONG).show();
	}

	public void resetFields()
	{
		// Returns to the new-note state. suppressSelection keeps the spinner resets from saving.
		suppressSelection = true;
		noteUri = null;
		titleField.setText("");
		accountSpinner.setSelection(0);
		folderSpinner.setSelection(0);
		addedView.setText("");
		modifiedView.setText("");
		suppressSelection = false;
	}

	/**
	 * Sets the folder that notes are placed in when saved.
	 *
	 * @param folderId The folder where the note should (default) appear, 0 for none
	 */
	public static void setPendingFolder(long folderId)
	{
		NotebookEditFragment.pendingFolder = folderId;
	}

	private AdapterView.OnItemSelectedListener folderSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
		{
			// A user's folder choice saves at once: through onDone when editing, which also leaves
			// edit mode, otherwise straight through saveNote.
			if (!suppressSelection)
			{
				if (host.isEditing())
					onDone();
				else
					saveNote(); // just save the selected folder
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {}
	};

	@Override
	public void onNoteSet(String noteText)
	{
		// Text from the edit dialog is shown and saved immediately. saveNote still skips it while
		// the title is empty.
		this.noteText = noteText;
		// On large screens, replace the web view with a freshly inflated one before loading the content
		if (screenLarge)
			noteView = noteView.reinflateIn(getActivity());
		noteView.setContent(this.noteText);
		saveNote();
	}

	@Override
	public void onLinkClicked(Uri url)
	{
		// Links open in whatever app handles ACTION_VIEW for the URI.
		startActivity(new Intent(Intent.ACTION_VIEW, url));
	}

	@Override
	public void onTap()
	{
		// The current body goes into the dialog. This fragment is set as its target and implements
		// OnNoteSetListener, whose onNoteSet takes the edited text.
		NoteEditDialogFragment fragment = NoteEditDialogFragment.newInstance(noteText, 64000, 64000);
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), "dialog");
	}

	// Not used by edit fragment
	@Override
	public void onLayoutChanged(boolean overflowing, boolean heightLimited)
	{
	}
}
