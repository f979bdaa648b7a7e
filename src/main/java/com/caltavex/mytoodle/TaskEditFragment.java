/*
 * Shows one task as an editable form and writes changes back to the tasks content provider.
 * onAttach builds the spinner adapters from the accounts and preferences, onCreateView finds and
 * wires the views, and onResume applies field visibility and attaches the change listeners.
 * bindTask fills the form from a TaskWrapper with updatingUi raised, so the listeners ignore those
 * programmatic changes. Later user edits and dialog callbacks end in saveTask, which either
 * overlays the form on the stored row or inserts a new one and keeps its URI in taskUri. Menu
 * actions (delete, share, reassign, clone, add or promote subtask) write through the content
 * resolver and report to the activity through Host.
 */
package com.caltavex.mytoodle;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.caltavex.mytoodle.adapter.AccountAdapter;
import com.caltavex.mytoodle.adapter.ContextSpinnerAdapter;
import com.caltavex.mytoodle.adapter.FolderSpinnerAdapter;
import com.caltavex.mytoodle.adapter.GoalSpinnerAdapter;
import com.caltavex.mytoodle.adapter.LocationAdapter;
import com.caltavex.mytoodle.adapter.PriorityAdapter;
import com.caltavex.mytoodle.adapter.StatusAdapter;
import com.caltavex.mytoodle.adapter.TagSpinnerAdapter;
import com.caltavex.mytoodle.notification.NotificationHelper;
import com.caltavex.mytoodle.provider.CollaboratorsContract;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.sort.DueDateSort;
import com.caltavex.mytoodle.syncadapter.ToodledoSyncAdapter;
import com.caltavex.mytoodle.toodledo.model.Collaborator;
import com.caltavex.mytoodle.toodledo.model.Length;
import com.caltavex.mytoodle.toodledo.model.Repeat;
import com.caltavex.mytoodle.toodledo.model.Timer;
import com.caltavex.mytoodle.util.DoneBarEditText;
import com.caltavex.mytoodle.util.IconFont;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The dialog listener interfaces are implemented here because each dialog is shown with
 * setTargetFragment(this, 0) and reports its result back to this fragment.
 */
public class TaskEditFragment extends android.support.v4.app.Fragment
        implements NoteWebView.Listener,
        RepeatFragment.OnRepeatSelectedListener, RepeatChoiceDialog.OnRepeatSelectedListener
        , StartDateTimeFragment.OnStartDateTimeSetListener, TagEditFragment.OnTagsSetListener
        , TimerDialogFragment.OnTimerSetListener, BaseToolbarActivity.OnDoneListener,
		DueDateTimeDialog.DueDateCallback, NoteEditDialogFragment.OnNoteSetListener {

	/**
	 * Callbacks into the activity that holds this fragment. The activity passed to onAttach
	 * must implement it.
	 */
	interface Host {
		/**
		 * Receives the saved task after an insert (saveInBackground true), an update, a promotion
		 * or the completion of child tasks (false). cloneTaskNow calls it with a null task and
		 * true.
		 */
		void onTaskUpdated(TaskWrapper task, boolean saveInBackground);

        /**
         * Called after the user removes themself from a task someone else shares, once the root
         * view has been hidden.
         */
        void onTaskCancelled();

        /**
         * Called by addSubtask after copySourceUri and isSubtask are set, so a new task built
         * afterwards takes this task as its parent.
         */
        void onNewSubtask();

        /**
         * Called after the delete has been sent to the content resolver and the form hidden.
         */
        void onTaskDeleted();

        /** Show toolbar and set title. */
        void showTitleBar(boolean visible, String title);

        /**
         * Only beginTitleEdit calls this, always with true.
         */
        void setEditing(boolean editing);

        /**
         * Called after a reassignment, once the form has been hidden.
         */
        void onEditFinished();

        /**
         * Called after the share list has been written, so the host can reload what it shows.
         */
        void onTaskRefreshNeeded();

        /**
         * buildNewTask compares the result with "Main", "Folder", "Context", "Goal", "Priority",
         * "Tag", "Status" and "Location" to decide which defaults come from the current filter.
         */
        String getViewByKey();

        /**
         * Must not return null, because buildNewTask unboxes it and calls intValue. Most views
         * treat -1 as no filter, the Priority view uses -2, and the Tag view treats 0 as no tag.
         */
        Long getCurrentFilter();

        /**
         * Called by onCancelEdit when there is no stored task to restore, that is when taskUri is
         * null.
         */
        void onEditCleared();

        /**
         * When true, every change listener calls onDone first, and onPrepareOptionsMenu hides both
         * menu groups.
         */
        boolean isTwoPaneSelected();

	}

    /**
     * central place to define generic interactions done with underlying host.
     */
    private Host host;

    /**
     * Parent task ID to use if we are creating a subtask.
     * If not set, the copy source task is used. */
    private long parentId = 0;

	// Root view
    private View rootView;

	// Detail views on task edit form
	private Spinner accountSpinner;
	private DoneBarEditText titleView;
	private TextView addedView;
	private TextView modifiedView;
	private TextView completedView;
	private CheckBox starCheckBox;
	private CheckBox completedCheckBox;
	private Spinner prioritySpinner;
	private Spinner folderSpinner;
	private Spinner contextSpinner;
	private Spinner goalSpinner;
	private Spinner locationSpinner;
	/**
	 * Holds the user-friendly repeat text. fillFromViews converts it back to the stored form, and
	 * refreshMinicons and updateCheckboxDrawable read it.
	 */
	private TextView repeatView;
	/**
	 * Shown only while the repeat label is something other than the NONE text (see
	 * setRepeatLabel).
	 */
	private View repeatFromRow;
	private RadioGroup repeatFromGroup;
	private RadioButton fromDueDateRadio, fromCompletionRadio;
	private Spinner statusSpinner;
	private TextView dueDateView, reminderView, startDateView, timerView;
	private TextView tagView;
	/**
	 * The glyph it shows (Expand or Collapse) is the only record of the notes state; toggleNotes
	 * decides which way to go by comparing this text.
	 */
	private TextView notesIndicator;
	private LinearLayout notesRow;
    /**
     * Its text is set by bindTask as "N subtask(s)", and refreshMinicons greys the row only on the
     * exact text "0 subtasks".
     */
    private TextView subtaskCountView;
    private LinearLayout subtaskRow;
    private ImageView imageView;

	// Spinner adapters to back Spinner views on task edit form
	private AccountAdapter accountAdapter;
	private StatusAdapter statusAdapter;
	private PriorityAdapter priorityAdapter;
	private FolderSpinnerAdapter folderAdapter;
	private ContextSpinnerAdapter contextAdapter;
	private GoalSpinnerAdapter goalAdapter;
	private LocationAdapter locationAdapter;
	/**
	 * May be replaced by rebuildHourOptions when a stored length needs more hours than the list
	 * offers.
	 */
	private StringSpinnerAdapter hourAdapter;
	private Spinner hourSpinner;
	private StringSpinnerAdapter minuteAdapter;
	private Spinner minuteSpinner;
	private TagSpinnerAdapter tagAdapter;
	/**
	 * Set in onAttach and replaceable through setPrefs. isPro and currentUserId ignore this field
	 * and read the default preferences directly.
	 */
	private SharedPreferences prefs;

    // Values for spinner adapters
	private static List<String> hourOptions = new ArrayList<String>();
	/**
	 * Both lists are static, so every instance shares them. Each entry's position equals its
	 * number, which lets lengthMinutes and setLengthFields use spinner positions as hours and
	 * minutes.
	 */
	private static List<String> minuteOptions = new ArrayList<String>();

    static {
        // 0 to 100 inclusive gives 101 hour entries. rebuildHourOptions can later replace this
        // with a longer list for all instances.
        for (int i = 0; i <= 100; i++) {
            hourOptions.add(String.valueOf(i));
        }
        // 0 to 59, so every minute remainder that setLengthFields computes has a matching
        // position.
        for (int i = 0; i <= 59; i++) {
            minuteOptions.add(String.valueOf(i));
        }
    }

	private String noteText;
    /**
     * Set by loadTask from the stored parent, by addSubtask and by setSubtask, and cleared after a
     * promotion. It decides the subtask menu items and whether fillFromViews assigns a parent.
     */
    private boolean isSubtask = false;
    /**
     * Computed by loadTask and read only by onPrepareOptionsMenu, together with canShare below.
     */
    private boolean canReassign = false;
    private boolean canShare = false;
    /**
     * Only stored and returned by its getter and setter here.
     */
    private boolean pendingLoad = false;

	// Internal values for dates/times/repeat/length/timer
	private long dueDate, dueTime;
	/**
	 * dueDate, dueTime, startDate and startTime hold milliseconds (bindTask converts them from
	 * stored seconds, fillFromViews converts back), and zero means unset. reminderMinutes of 0
	 * means no reminder.
	 */
	private int dueDateMod, reminderMinutes;
	private long startDate, startTime;
	/**
	 * Passed unchanged to TimerDialogFragment and Timer.toText, and stored as the task's timer and
	 * timeron.
	 */
	private long timerSeconds, timerOnTime;
    /**
     * True only while bindTask runs. Every listener checks it, so the setText, setSelection and
     * setChecked calls during a bind do not save the task again or recurse through updateTask,
     * which calls bindTask.
     */
    private boolean updatingUi = false;
    /**
     * Set when a save is skipped because the title is empty; onPause() then forces a save.
     */
    private boolean needsSave = false;

    /**
     * Used by buildNewTask as the new task's note. handleDoneFocus also saves an empty-titled task
     * when this is non-empty.
     */
    private String pendingNote;
    /**
     * When non-null, buildNewTask binds the new task and saves it straight away.
     */
    private String pendingTitle;
    /**
     * Null until the task is inserted or set from outside. saveTask updates when it is set and
     * inserts otherwise, and the menu treats a non-null value as a loaded task.
     */
    private Uri taskUri = null;
    /**
     * The task's own id field, not the row id in taskUri. It is the extra used to list this task's
     * subtasks.
     */
    private long taskId;
    private Typeface iconFont;
    private ClipboardManager clipboard;

    /**
     * Kept from onAttach. Several methods compare it with null to detect a detached fragment.
     */
    private Activity activity = null;

    /**
     * Attached to the start, due, repeat, timer and tag labels. Dialog callbacks only change those
     * labels, so a setText from a callback is what triggers the save. In two-pane mode it calls
     * onDone only, which saves only when handleDoneFocus finds the title focused.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!updatingUi) {
                if (host.isTwoPaneSelected()) {
                    onDone();
                } else {
                    saveTask(false);
                }
            }
        }
    };
    /**
     * Unlike the text watcher, this saves in both modes: onDone first in two-pane mode, then
     * saveTask.
     */
    private CompoundButton.OnCheckedChangeListener starCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!updatingUi) {
                if (host.isTwoPaneSelected()) {
                    onDone();
                }
                saveTask(false);
            }
        }
    };
    /**
     * saveTask runs before markCompleted, so a new task gets its row and taskUri first and
     * fillFromViews stamps the completed date. markCompleted then reads that stored row.
     */
    private CompoundButton.OnCheckedChangeListener completedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!updatingUi) {
                if (host.isTwoPaneSelected()) {
                    onDone();
                }
                saveTask(false);
                // Only checking the box touches the child tasks. Unchecking just saves completed
                // as 0.
                if (isChecked) {
                    markCompleted();
                }
            }
        }
    };
    private RadioGroup.OnCheckedChangeListener repeatFromListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (!updatingUi) {
                if (host.isTwoPaneSelected()) {
                    onDone();
                }
                saveTask(false);
            }
        }
    };
    /**
     * Spinners also report selections made in code. The position stored in the spinner's tag by
     * initSpinner is compared with the new one, so a report of an unchanged position does not
     * save. The tag is refreshed only by bindSpinnerTags, which runs in onResume and at the end of
     * each bindTask.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // With no tag, previous stays -1 and every position counts as a change.
            Integer previous = -1;
            if (parent != null && parent.getTag() != null) {
                previous = (Integer) parent.getTag();
            }
            if (!updatingUi && previous != position) {
                if (host.isTwoPaneSelected()) {
                    onDone();
                }
                saveTask(false);
                // Recolours the row icons so a spinner that moved off or onto position 0 changes
                // between grey and orange.
                refreshMinicons();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * fillFromViews prefers this value over the copy source's id whenever it is greater than 0.
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
    * Given desired dimensions, calculate an integer scaling factor
    *  to draw the actual image.
    */
    private static int calculateInSampleSize(BitmapFactory.Options sizeOptions, int reqWidth, int reqHeight) {
        // Worked example: an image of 1200x900 with 300x300 requested gives heightRatio
        // round(900/300)=3 and widthRatio round(1200/300)=4. The smaller ratio, 3, is chosen, so
        // the decode is about 400x300, not smaller than the request on either side.
        int inSampleSize = 1;

        Log.d("TaskEditFragment", "calculateInSampleSize,reqWidth=" + reqWidth+",reqHeight="+reqHeight +",outHeight="+sizeOptions.outHeight+",outWidth="+sizeOptions.outWidth);
        // When the image already fits both requested dimensions, the factor stays 1 and the image
        // is decoded at full size.
        if (sizeOptions.outHeight > reqHeight || sizeOptions.outWidth > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) sizeOptions.outHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) sizeOptions.outWidth / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity itself is the Host, and the same object is kept in the activity field
            // below.
            host = (Host) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString()
                    + " must implement TaskEditFragment.Host");
        }

        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // Order matters: createSpinnerAdapters reads accountAdapter, so the account adapter must
        // exist first. With no accounts, the context, folder, goal and location adapters are not
        // created and stay null.
        createAccountAdapter();
        createSpinnerAdapters();
        createLengthAdapters();
        createPriorityAdapter();
        createTagAdapter();
        createStatusAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Each row is shown only when its preference is true, and a missing preference counts as
     * false. The id-based rows are skipped while getView() is null. The star checkbox is set
     * through its field, so it must already be found.
     */
    public void applyFieldVisibility() {
        applyRowVisibilityById(
                "preference_fields_used_context",
                R.id.context_row);
        applyRowVisibilityById(
                "preference_fields_used_folder",
                R.id.folder_row);
        applyRowVisibility(
                "preference_fields_used_star",
                this.starCheckBox);
        applyRowVisibilityById(
                "preference_fields_used_goal",
                R.id.goal_row);
        applyRowVisibilityById(
                "preference_fields_used_location",
                R.id.location_row);
        applyRowVisibilityById(
                "preference_fields_used_repeat",
                R.id.repeat_row);
        applyRowVisibilityById(
                "preference_fields_used_length",
                R.id.length_row);
        applyRowVisibilityById(
                "preference_fields_used_timer",
                R.id.timer_row);
        applyRowVisibilityById(
                "preference_fields_used_priority",
                R.id.priority_row);
        applyRowVisibilityById(
                "preference_fields_used_tag",
                R.id.tag_row);
        applyRowVisibilityById(
                "preference_fields_used_status",
                R.id.status_row);
        applyRowVisibilityById(
                "preference_fields_used_startdate",
                R.id.start_row);
        applyRowVisibilityById(
                "preference_fields_used_duedate",
                R.id.due_row);
        applyRowVisibilityById(
                "preference_fields_used_alarm",
                R.id.reminder_row);

        if (getView() !=null) {
            boolean startDateUsed = prefs.getBoolean("preference_fields_used_startdate", false);
            boolean dueDateUsed = prefs.getBoolean("preference_fields_used_duedate", false);
            int dateRowVisibility = View.VISIBLE;
            // The shared date header row stays visible while either the start date or the due date
            // field is in use.
            if (!startDateUsed && !dueDateUsed) {
                dateRowVisibility = View.GONE;
            }
            getView().findViewById(R.id.task_edit_date_header_row).setVisibility(dateRowVisibility);
        }
    }

    /**
     * Runs on every onResume. The set-style listeners replace any earlier ones, and the spinners
     * get fresh baseline tags through bindSpinnerTags.
     */
    private void bindListeners() {
        starCheckBox.setOnCheckedChangeListener(starCheckedListener);
        completedCheckBox.setOnCheckedChangeListener(completedListener);
        bindSpinnerTags();
        startDateView.addTextChangedListener(textWatcher);
        dueDateView.addTextChangedListener(textWatcher);
        repeatView.addTextChangedListener(textWatcher);
        repeatFromGroup.setOnCheckedChangeListener(repeatFromListener);
        timerView.addTextChangedListener(textWatcher);
        tagView.addTextChangedListener(textWatcher);
    }

    /**
     * Records each spinner's current position as the baseline for spinnerListener and attaches it.
     * The account spinner keeps its own listener from bindAccountSpinner.
     */
    private void bindSpinnerTags() {
        initSpinner(folderSpinner);
        initSpinner(contextSpinner);
        initSpinner(goalSpinner);
        initSpinner(hourSpinner);
        initSpinner(minuteSpinner);
        initSpinner(prioritySpinner);
        initSpinner(statusSpinner);
        initSpinner(locationSpinner);
    }

    private void initSpinner(Spinner spinner) {
        // The position is autoboxed to an Integer, which spinnerListener casts back.
        spinner.setTag(spinner.getSelectedItemPosition());
        spinner.setOnItemSelectedListener(spinnerListener);
    }

    public void beginTitleEdit() {
        ((Host) activity).setEditing(true);
        host.showTitleBar(true, "Edit Task Title");
        titleView.requestFocus();
        showKeyboardFor(titleView);
    }

    /**
     * Runs once from onAttach. buildNewTask calls it again just before looking up a tag filter id,
     * replacing the adapter built here.
     */
    private void createTagAdapter() {
        tagAdapter = new TagSpinnerAdapter(
                activity,
                android.R.layout.simple_list_item_1,
                TagSpinnerAdapter.FLAG_HIDE_NO_TAG);
    }

    private void setTimerClick() {
        timerView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog starts from the current timer values. Its result comes back
                        // through onTimerSet, whose label change then triggers the text watcher's
                        // save.
                        TimerDialogFragment tdf = TimerDialogFragment.newInstance(timerSeconds, timerOnTime);
                        tdf.setTargetFragment(TaskEditFragment.this, 0);
                        tdf.show(getFragmentManager(), "dialog");
                    }
                }
        );
    }

    public void setTagClick() {
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current tag text seeds the dialog. onTagsSet writes the result into tagView,
                // and that setText fires the text watcher.
                TagEditFragment tdf = TagEditFragment.newInstance(
                        tagView.getText().toString());
                tdf.setTargetFragment(TaskEditFragment.this, 0);
                tdf.show(getFragmentManager(), "dialog");
            }
        });
    }

    private void setDueClicks() {
        dueDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The due and reminder rows open the same dialog with the same values. The
                // preference flags decide which parts of the dialog are offered, and the result
                // arrives in onDueDateChosen.
                boolean hasTime = prefs.getBoolean("preference_fields_used_duetime", false);
                boolean hasAlarm = prefs.getBoolean("preference_fields_used_alarm", false);
                // Pro here means a preference_pro value greater than 0.
                boolean isPro = (prefs.getInt("preference_pro", 0) > 0);
                DueDateTimeDialog tdf = DueDateTimeDialog.newInstance(dueDateMod, dueDate, dueTime, reminderMinutes,
                        hasTime, hasAlarm, isPro);
                tdf.setTargetFragment(TaskEditFragment.this, 0);
                tdf.show(getFragmentManager(), "dialog");
            }
        });
        reminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasTime = prefs.getBoolean("preference_fields_used_duetime", false);
                boolean hasAlarm = prefs.getBoolean("preference_fields_used_alarm", false);
                boolean isPro = (prefs.getInt("preference_pro", 0) > 0);
                DueDateTimeDialog tdf = DueDateTimeDialog.newInstance(dueDateMod, dueDate, dueTime, reminderMinutes,
                        hasTime, hasAlarm, isPro);
                tdf.setTargetFragment(TaskEditFragment.this, 0);
                tdf.show(getFragmentManager(), "dialog");
            }
        });
    }

    private void setStartClick() {
        startDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The start-time preference decides whether the dialog offers a time. The result
                // returns through onStartDateTimeSet.
                StartDateTimeFragment sdf = StartDateTimeFragment.newInstance(startDate, startTime,
                        prefs.getBoolean("preference_fields_used_starttime", false));
                sdf.setTargetFragment(TaskEditFragment.this, 0);
                sdf.show(getFragmentManager(), "dialog");
            }
        });
    }

    private void createStatusAdapter() {
        // The 0 passed to the adapter is a flag value. The selected item's id is what
        // fillFromViews stores as status, and bindTask finds the position through findPosition.
        statusAdapter = new StatusAdapter(activity, android.R.layout.simple_spinner_item, 0);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private void bindStatusAdapter() {
        statusSpinner.setAdapter(statusAdapter);
    }

    private void createPriorityAdapter() {
        // fillFromViews stores the selected item's id as priority, and updatePriorityIcon reads
        // the selected ListItem's value.
        priorityAdapter = new PriorityAdapter(activity, android.R.layout.simple_spinner_item, 0);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private void bindPriorityAdapter() {
        prioritySpinner.setAdapter(priorityAdapter);
    }

    @Override
    public void onLinkClicked(Uri uri) {
        // Links tapped inside the rendered note open in whatever app handles ACTION_VIEW for the
        // URI.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onTap() {
        // Opens the note editor on the current text. The edited note returns through onNoteSet,
        // which saves it.
        NoteEditDialogFragment ndf = NoteEditDialogFragment.newInstance(noteText, 32000, 64000);
        ndf.setTargetFragment(this, 0);
        ndf.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onLayoutChanged(boolean noteExpanded, boolean animateIcon) {
        if (notesIndicator != null) {
            if (animateIcon) {
                notesIndicator.setVisibility(noteExpanded ? View.VISIBLE : View.INVISIBLE);
            } else {
                notesIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws the length spinners' closed view from simple_spinner_item, with the position 0 entry
     * ("0") in the grey nearblack3 colour. A null item falls back to the default ArrayAdapter
     * view.
     */
    static class StringSpinnerAdapter extends ArrayAdapter<String> {

        public StringSpinnerAdapter(Context context, int resource, String[] array) {
            super(context, resource, array);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String s = getItem(position);
            View v;
            if (s == null) {
                v = super.getView(position, convertView, parent);
            } else {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(
                            android.R.layout.simple_spinner_item, parent, false);
                }
                TextView text = (TextView)convertView.findViewById(android.R.id.text1);
                text.setText(s.toString());
                if (position == 0) {
                    text.setTextColor(getContext().getResources().getColor(R.color.nearblack3));
                }
                v = convertView;
            }
            return v;
        }
    }

    private void createLengthAdapters() {
        // The arrays are copied from the static lists at this moment, so a later
        // rebuildHourOptions needs a new adapter to show its entries.
        hourAdapter = new StringSpinnerAdapter(activity,
                android.R.layout.simple_spinner_item,
                hourOptions.toArray(new String[hourOptions.size()]));
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        minuteAdapter = new StringSpinnerAdapter(activity,
                android.R.layout.simple_spinner_item,
                minuteOptions.toArray(new String[minuteOptions.size()]));
        minuteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private void bindLengthAdapters() {
        hourSpinner.setAdapter(hourAdapter);
        minuteSpinner.setAdapter(minuteAdapter);
    }

    private void setRepeatClick() {
        repeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Honeycomb and newer get RepeatFragment, older versions RepeatChoiceDialog. Both
                // receive the current label and isSubtask and answer through onRepeatSelected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    android.support.v4.app.DialogFragment rdf = RepeatFragment.newInstance(repeatView.getText().toString(), isSubtask);
                    rdf.setTargetFragment(TaskEditFragment.this, 0);
                    rdf.show(getFragmentManager(), "missiles");
                } else {
                    android.support.v4.app.DialogFragment rdf = RepeatChoiceDialog.newInstance(repeatView.getText().toString(), isSubtask);
                    rdf.setTargetFragment(TaskEditFragment.this, 0);
                    rdf.show(getFragmentManager(), "missiles");
                }
            }
        });
    }

    private void createAccountAdapter() {
        accountAdapter = new AccountAdapter(activity, android.R.layout.simple_spinner_item);
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * With one account or none the spinner is hidden. Selecting an account points the context,
     * folder, goal and location adapters at it but does not save the task; the account is read
     * only when fillFromViews runs.
     */
    private void bindAccountSpinner() {
        accountSpinner.setAdapter(accountAdapter);
        if (accountAdapter.getCount() <= 1) {
            // Hidden, the spinner still holds a selection, and fillFromViews reads the account
            // from its selected position.
            accountSpinner.setVisibility(View.GONE);
        }
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                contextAdapter.setAccountName(accountAdapter.getItem(position));
                folderAdapter.setAccountName(accountAdapter.getItem(position));
                goalAdapter.setAccountName(accountAdapter.getItem(position));
                locationAdapter.setAccount(accountAdapter.getItem(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setTitleListeners() {
        // Called from onResume, so these listeners are reattached each time the fragment resumes.
        titleView.setOnKeyListener(keyListener);
        titleView.setCustomSelectionActionModeCallback(new TextActionCallback());
        titleView.setDoneBarCallbacks(this);
        titleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger up the title bar and keyboard are shown. Returning false leaves the
                // touch to the EditText, which still places the cursor and takes focus.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    host.showTitleBar(true, "Edit Task Title");
                    activity.invalidateOptionsMenu();
                    showKeyboardFor(titleView);
                }
                return false;
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                host.showTitleBar(true, "Edit Task Title");
                activity.invalidateOptionsMenu();
                showKeyboardFor(titleView);
            }
        });
        titleView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action ends editing, and the title is saved when it is the
                // focused view.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDone();
                    return true;
                }
                return false;
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token of the title is used, but any field in the same window shares that
        // token, so the keyboard hides whichever field has focus.
        keyboard.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
    }

    /**
     * Show keyboard for the given view.
     */
    private void showKeyboardFor(final View target) {
        // The focus and keyboard request is posted to run 100 ms later on the view's queue, with
        // SHOW_IMPLICIT.
        final InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        target.postDelayed(new Runnable() {
            @Override
            public void run() {
                target.requestFocus();
                keyboard.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

	/**
	 * Listener to exit text-editing mode if the back key is pressed.
	 */
	final View.OnKeyListener keyListener = new View.OnKeyListener() {
        // onKey fires for each key event, so onDone runs on both the press and the release of
        // back.
        @Override
        public boolean onKey (View v,int keyCode, KeyEvent event){
            // Staying false leaves the back key unconsumed, so the activity still handles it after
            // onDone.
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onDone();
            }
            return handled;
        };
    };

    public void onCancelEdit() {
        // -1 stands for no focused view, which matches no case in the switch below.
        int focusedResourceId = -1;
        if (activity.getCurrentFocus() != null) {
            focusedResourceId = activity.getCurrentFocus().getId();
        }
        titleView.setError(null);
        hideEditing();
        // loadTask returns null when taskUri is null and throws AppRuntimeException when the
        // stored row cannot be read.
        TaskWrapper task = loadTask();
        switch (focusedResourceId) {
            case R.id.text_title:
                titleView.clearFocus();
                // Restores the stored title only when the title field was focused. Other fields
                // keep what they show.
                if (task != null) {
                    titleView.setText(task.getTask().title);
                }
                titleView.clearFocus();
                break;
        }
        if (task == null) {
            ((Host) activity).onEditCleared();
        }
    }

    /** Finish editing of the currently focused field. */
    @Override
    public void onDone() {
        // Returns before hiding the title bar or keyboard when detached or when nothing has focus.
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        // hideEditing does not move focus, so the focus read afterwards still names the field
        // being edited.
        hideEditing();
        handleDoneFocus(activity.getCurrentFocus().getId());
	}

    /** Finish editing of the currently focused resource.
     */
    public void handleDoneFocus(int focusedResourceId) {
        // Only the title id is handled. Any other focused id ends editing without a save.
        switch (focusedResourceId) {
            case R.id.text_title:
                titleView.clearFocus();

                // An empty title still leads to a save call when a pending note exists. With the
                // title empty, saveTask(false) only sets needsSave, and the forced save in onPause()
                // stores it as "Untitled Task".
                if (!Strings.isNullOrEmpty(titleView.getText().toString())) {
                    saveTask(false);
                } else if (!Strings.isNullOrEmpty(pendingNote)){
                    saveTask(false);
                }
                break;
        }
    }

    public void hideEditing() {
        host.showTitleBar(false, "");
        hideKeyboard();
        // Uses getActivity(), which is null once detached. onDone checks the activity field before
        // calling this.
        getActivity().invalidateOptionsMenu();
    }

	public void createSpinnerAdapters() {
		// All four adapters start on the first account. Bitwise-or combines each adapter's display
		// flags.
		if (accountAdapter.getCount() != 0) {
			contextAdapter = new ContextSpinnerAdapter(
                    activity,
                    android.R.layout.simple_spinner_item,
                    ContextSpinnerAdapter.showNone,
                    accountAdapter.getItem(0));
			contextAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            folderAdapter = new FolderSpinnerAdapter(activity, android.R.layout.simple_spinner_item,
                    FolderSpinnerAdapter.showNoFolder | FolderSpinnerAdapter.hideCurrent,
                    accountAdapter.getItem(0));
            folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            goalAdapter = new GoalSpinnerAdapter(activity, android.R.layout.simple_spinner_item,
                    GoalSpinnerAdapter.showNoGoal | GoalSpinnerAdapter.hideCurrent,
                    accountAdapter.getItem(0));
            goalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationAdapter = new LocationAdapter(activity, android.R.layout.simple_spinner_item,
                    LocationAdapter.NO_LOCATION_FIRST_FLAG, accountAdapter.getItem(0));
            locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

    private void selectFolder(long id) {
        // When the position findPosition returns does not carry the wanted id, a new adapter is
        // built with that id as an extra argument, bound and searched again. The new adapter uses
        // account 0 and replaces folderAdapter, which applyTemplate and bindAdapters read later.
        this.folderSpinner.setSelection(this.folderAdapter.findPosition(id));
        if (this.folderSpinner.getSelectedItemId() != id) {
            this.folderAdapter = new FolderSpinnerAdapter(activity, android.R.layout.simple_spinner_item,
                    FolderSpinnerAdapter.showNoFolder | FolderSpinnerAdapter.hideCurrent,
                    accountAdapter.getItem(0),
                    id);
            this.folderSpinner.setAdapter(this.folderAdapter);
            this.folderSpinner.setSelection(this.folderAdapter.findPosition(id));
        }
    }

    private void selectGoal(long id) {
        // Same two-step lookup as selectFolder, for goals, replacing goalAdapter when the first
        // search misses.
        this.goalSpinner.setSelection(this.goalAdapter.findPosition(id));
        if (this.goalSpinner.getSelectedItemId() != id) {
            this.goalAdapter = new GoalSpinnerAdapter(activity, android.R.layout.simple_spinner_item,
                    GoalSpinnerAdapter.showNoGoal | GoalSpinnerAdapter.hideCurrent,
                    accountAdapter.getItem(0),
                    id);
            this.goalSpinner.setAdapter(this.goalAdapter);
            this.goalSpinner.setSelection(this.goalAdapter.findPosition(id));
        }
    }

    /**
     * Called at the end of onCreateView. When a task URI is already set it selects the stored
     * values; loadTask also refreshes isSubtask, canReassign, canShare and taskId here.
     */
    public void bindAdapters() {
        contextSpinner.setAdapter(contextAdapter);
        folderSpinner.setAdapter(folderAdapter);
        goalSpinner.setAdapter(goalAdapter);
        locationSpinner.setAdapter(locationAdapter);
        TaskWrapper task = loadTask();
        if (task != null) {
            contextSpinner.setSelection(contextAdapter.findPosition(task.getTask().context));
            selectFolder(task.getTask().folder);
            selectGoal(task.getTask().goal);
            locationSpinner.setSelection(locationAdapter.findPosition(task.getTask().location));
        }
    }

    public void setToolbarVisible(boolean isVisible) {
        Toolbar toolbar = (Toolbar) this.rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The account spinner is bound first so its selection listener is in place before the
        // other spinners get their adapters in bindAdapters at the end.
        rootView = inflater.inflate(R.layout.task_edit_fragment, container, false);
        // The icon font renders the row glyphs chosen through IconFont aliases in setMinicon and
        // the notes indicator.
        this.iconFont = Typeface.createFromAsset(activity.getAssets(), "minicons.ttf");

		accountSpinner = (Spinner) rootView.findViewById(R.id.spinner_account);
        bindAccountSpinner();

		// Find views
        if (isLargeScreen()) {
            // Hide toolbar on large screens
            setToolbarVisible(false);
        }
        titleView = (DoneBarEditText) rootView.findViewById(R.id.text_title);
		addedView = (TextView) rootView.findViewById(R.id.taskAdded);
		modifiedView = (TextView) rootView.findViewById(R.id.taskModified);
		completedView = (TextView) rootView.findViewById(R.id.taskCompleted);
		starCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_star);
		completedCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_completed);
        // The left padding comes from CompatUtils so the checkbox text is indented, and the other
        // three paddings keep the layout's values.
        completedCheckBox.setPadding(CompatUtils.getCheckBoxIndent(this.activity, this.completedCheckBox),
                completedCheckBox.getPaddingTop(), completedCheckBox.getPaddingRight(),
                completedCheckBox.getPaddingBottom());
		contextSpinner = (Spinner) rootView.findViewById(R.id.spinner_context);
		folderSpinner = (Spinner) rootView.findViewById(R.id.spinner_folder);
		goalSpinner = (Spinner) rootView.findViewById(R.id.spinner_goal);
		locationSpinner = (Spinner) rootView.findViewById(R.id.spinner_location);
		repeatView = (TextView) rootView.findViewById(R.id.textview_repeat);
		setRepeatClick();

        repeatFromRow = rootView.findViewById(R.id.repeatfrom_row);
        repeatFromGroup = (RadioGroup) rootView.findViewById(R.id.radio_repeatFrom);
        fromDueDateRadio = (RadioButton) rootView.findViewById(R.id.radio_fromDueDate);
        fromCompletionRadio = (RadioButton) rootView.findViewById(R.id.radio_fromCompletionDate);

        hourSpinner = (Spinner) rootView.findViewById(R.id.spinner_length_hour);
        minuteSpinner = (Spinner) rootView.findViewById(R.id.spinner_length_minute);
		bindLengthAdapters();

        timerView = (TextView) rootView.findViewById(R.id.textview_timer);
        setTimerClick();

		prioritySpinner = (Spinner) rootView.findViewById(R.id.spinner_priority);
		bindPriorityAdapter();

        tagView = (TextView) rootView.findViewById(R.id.textview_tag);
        setTagClick();

        statusSpinner = (Spinner) rootView.findViewById(R.id.spinner_status);
		bindStatusAdapter();

        startDateView = (TextView) rootView.findViewById(R.id.textview_start);
        setStartClick();

        dueDateView = (TextView) rootView.findViewById(R.id.textview_due);
        reminderView = (TextView) rootView.findViewById(R.id.textview_reminder);
        setDueClicks();

		notesRow = (LinearLayout) rootView.findViewById(R.id.notes_row);
		// Layout transitions on the notes row are enabled only above ICE_CREAM_SANDWICH_MR1, that
		// is API 16 and newer.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notesRow.setLayoutTransition(new LayoutTransition());
		}
        webView = (NoteWebView) rootView.findViewById(R.id.webview);
        webView.setListener(this);

        subtaskCountView = (TextView) rootView.findViewById(R.id.textview_subtask_count);
        subtaskCountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A forced save gives a new or empty-titled task its row before the subtask list
                // opens. The extra holds the task's own id, as set by insertTask or loadTask.
                saveTask(true);
                Intent intent = new Intent(activity, TaskListActivity.class);
                intent.putExtra("com.caltavex.mytoodle.showsubtasksfor", taskId);
                startActivity(intent);
            }
        });

        subtaskRow = (LinearLayout) rootView.findViewById(R.id.subtask_row);

        imageView = (ImageView) rootView.findViewById(R.id.image);

        this.clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// Must run after all four spinners are found, because it sets their adapters and
		// selections.
		bindAdapters();

		return rootView;
	}

	/**
	 * Gives each row its glyph and a starting colour. onResume calls refreshMinicons right after,
	 * which recolours most of these by state.
	 */
	private void setupRowMinicons() {
		// note
        setupNotesIndicator();
		setMinicon(R.id.task_edit_note_minicon, "Notes",
                R.color.orange);

		// folder
		setMinicon(R.id.task_edit_folder_minicon, "Folder",
                R.color.orange);

		// context
		setMinicon(R.id.task_edit_context_minicon, "Context",
                R.color.orange);

		// goal
		setMinicon(R.id.task_edit_goal_minicon, "Goal",
                R.color.orange);

		// headerDate
		setMinicon(R.id.task_edit_date_header_minicon,
				"Start Date", R.color.orange);

		// startCrc
		setMinicon(R.id.task_edit_start_crc_minicon, "Crc",
                R.color.darkblue);

		// dueCrc
		setMinicon(R.id.task_edit_due_crc_minicon, "Crc",
                android.R.color.holo_red_dark);

		// repeat
		setMinicon(R.id.task_edit_repeat_minicon, "Repeat",
                R.color.orange);

		// length
		setMinicon(R.id.task_edit_length_minicon, "Length",
                R.color.orange);

		// timer
		setMinicon(R.id.task_edit_timer_minicon, "Timer",
                R.color.orange);

		// priority
		setMinicon(R.id.task_edit_priority_minicon, "Priority",
                R.color.orange);

		// tag
		setMinicon(R.id.task_edit_tag_minicon, "Tag",
                R.color.orange);

		// status
		setMinicon(R.id.task_edit_status_minicon, "Status",
                R.color.orange);

		// location
		setMinicon(R.id.task_edit_location_minicon, "Location",
                R.color.orange);

		// reminder
		setMinicon(R.id.task_edit_alarm_minicon, "Alarm",
                R.color.orange);
	}

    private void setupNotesIndicator() {
        // The indicator starts with the Expand glyph, which makes the notes start in the collapsed
        // state for toggleNotes.
        bindNotesIndicator();
		notesIndicator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleNotes();
			}
		});
    }

    private void bindNotesIndicator() {
		notesIndicator = (TextView) rootView
				.findViewById(R.id.task_edit_notes_indicator);
		notesIndicator.setTypeface(iconFont);
        notesIndicator.setText(IconFont.getGlyphByAlias("Expand"));
    }

	private void setMinicon(int id, String icon, int colorResource) {
		// The view is looked up in rootView on each call, so it works for any row id in the
		// inflated layout.
		TextView view = (TextView) rootView.findViewById(id);
		view.setTypeface(iconFont);
		view.setText(IconFont.getGlyphByAlias(icon));
		view.setTextColor(getResources().getColor(colorResource));
	}

	public void toggleNotes() {
		String iconExpand = IconFont.getGlyphByAlias("Expand");
		// The glyph text is the notes state: Expand showing means collapsed, so the note is
		// expanded, and any other text collapses it.
		if (notesIndicator.getText().equals(iconExpand)) {
			expandNotes();
		} else {
			collapseNotes();
		}
	}

	public void collapseNotes() {
		// Public and guarded only on notesIndicator, which exists after onResume has run
		// setupNotesIndicator; webView must already be found.
		if (notesIndicator != null) {
			String iconExpand = IconFont.getGlyphByAlias("Expand");
			notesIndicator.setText(iconExpand);
            webView.collapse();
		}
	}

	private void expandNotes() {
		String iconCollapse = IconFont.getGlyphByAlias("Collapse");
		notesIndicator.setText(iconCollapse);
        webView.expand();
	}

	private void applyRowVisibility(String key, View row) {
		// A missing preference reads as false, so the row is hidden.
		row.setVisibility(prefs.getBoolean(key, false) ? View.VISIBLE : View.GONE);
	}

    public void refreshMinicons() {
        // Position 0 is drawn grey and any other position orange, for the context, folder, goal,
        // location and status spinners.
        if (contextSpinner.getSelectedItemPosition() == 0) {
            setMinicon(R.id.task_edit_context_minicon, "Context",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_context_minicon, "Context",
                    R.color.orange);
        }

        if (folderSpinner.getSelectedItemPosition() == 0) {
            setMinicon(R.id.task_edit_folder_minicon, "Folder",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_folder_minicon, "Folder",
                    R.color.orange);
        }

        if (goalSpinner.getSelectedItemPosition() == 0) {
            setMinicon(R.id.task_edit_goal_minicon, "Goal",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_goal_minicon, "Goal",
                    R.color.orange);
        }

        if (locationSpinner.getSelectedItemPosition() == 0) {
            setMinicon(R.id.task_edit_location_minicon, "Location",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_location_minicon, "Location",
                    R.color.orange);
        }

        // A zero due date also greys the due label text; a set date turns the dot red and the text
        // black.
        if (dueDate == 0) {
            setMinicon(R.id.task_edit_due_crc_minicon, "Crc",
                    R.color.nearblack3);
            dueDateView.setTextColor(getResources().getColor(R.color.nearblack3));
        } else {
            setMinicon(R.id.task_edit_due_crc_minicon, "Crc",
                    android.R.color.holo_red_dark);
            dueDateView.setTextColor(getResources().getColor(R.color.black));
        }

        if (startDate == 0) {
            setMinicon(R.id.task_edit_start_crc_minicon, "Crc",
                    R.color.nearblack3);
            startDateView.setTextColor(getResources().getColor(R.color.nearblack3));
        } else {
            setMinicon(R.id.task_edit_start_crc_minicon, "Crc",
                    R.color.darkblue);
            startDateView.setTextColor(getResources().getColor(R.color.black));
        }

        TextView header = (TextView) rootView.findViewById(R.id.task_edit_date_header);
        // The header stays orange while either date is set and is grey only when both are zero.
        if (startDate == 0 && dueDate == 0) {
            setMinicon(R.id.task_edit_date_header_minicon, "Start Date",
                    R.color.nearblack3);
            header.setTextColor(getResources().getColor(R.color.nearblack3));
        } else {
            setMinicon(R.id.task_edit_date_header_minicon, "Start Date",
                    R.color.orange);
            header.setTextColor(getResources().getColor(R.color.black));
        }

        if (statusSpinner.getSelectedItemPosition() == 0) {
            setMinicon(R.id.task_edit_status_minicon, "Status",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_status_minicon, "Status",
                    R.color.orange);
        }

        // The notes icon is always grey here, whatever the note holds.
        setMinicon(R.id.task_edit_note_minicon, "Notes",
                R.color.nearblack3);

        // A label that contains the NONE text counts as no repeat, which also greys the label.
        if (repeatView.getText().toString().contains(Repeat.NONE.simple)) {
            setMinicon(R.id.task_edit_repeat_minicon, "Repeat",
                    R.color.nearblack3);
            repeatView.setTextColor(getResources().getColor(R.color.nearblack3));
        } else {
            setMinicon(R.id.task_edit_repeat_minicon, "Repeat",
                    R.color.orange);
            repeatView.setTextColor(getResources().getColor(R.color.black));
        }

        // Length is unset only when both spinners sit at position 0, which lengthMinutes reads as
        // 0 minutes.
        if (hourSpinner.getSelectedItemPosition() == 0 && minuteSpinner.getSelectedItemPosition() == 0) {
            setMinicon(R.id.task_edit_length_minicon, "Length",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_length_minicon, "Length",
                    R.color.orange);
        }

        if (timerView.getText().length() == 0) {
            setMinicon(R.id.task_edit_timer_minicon, "Timer",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_timer_minicon, "Timer",
                    R.color.orange);
        }

        if (tagView.getText().length() == 0) {
            setMinicon(R.id.task_edit_tag_minicon, "Tag",
                    R.color.nearblack3);
        } else {
            setMinicon(R.id.task_edit_tag_minicon, "Tag",
                    R.color.orange);
        }

        // Compared with the exact text bindTask writes for zero, so only "0 subtasks" greys the
        // row.
        if (subtaskCountView.getText().equals("0 subtasks")) {
            subtaskCountView.setTextColor(getResources().getColor(R.color.nearblack3));
            setMinicon(R.id.task_edit_subtask_minicon, "Subtask",
                    R.color.nearblack3);
        } else {
            subtaskCountView.setTextColor(getResources().getColor(R.color.black));
            setMinicon(R.id.task_edit_subtask_minicon, "Subtask",
                    R.color.orange);
        }

        updatePriorityIcon();
        // The reminder text is rebuilt on every refresh, since onDueDateChosen changes
        // reminderMinutes without touching reminderView.
        updateReminderText();
    }

    private void updatePriorityIcon() {
        // The icon lives in the activity's layout, not in rootView. It is made invisible while the
        // priority field is turned off.
        ImageView icon = (ImageView) this.activity.findViewById(R.id.edit_task_priority);
        boolean iconEnabled = prefs.getBoolean("preference_fields_used_priority", false);
        if (!iconEnabled) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            ListItem item = (ListItem) prioritySpinner.getSelectedItem();
            // The selected item's value from -1 to 3 picks one of five drawables. Any other value
            // only logs and leaves the previous image.
            switch ((int) item.value) {
                case -1:
                    icon.setImageResource(R.drawable.ic_task_detail_cell_priority_negative);
                    break;
                case 0:
                    icon.setImageResource(R.drawable.ic_task_detail_cell_priority_low);
                    break;
                case 1:
                    icon.setImageResource(R.drawable.ic_task_detail_cell_priority_medium);
                    break;
                case 2:
                    icon.setImageResource(R.drawable.ic_task_detail_cell_priority_high);
                    break;
                case 3:
                    icon.setImageResource(R.drawable.ic_task_detail_cell_priority_top);
                    break;
                default:
                    Log.e("TaskEditFragment", "Unknown priority.");
            }
        }
    }

    private void updateReminderText() {
        // Zero reads as "No reminder" in grey. Any other value builds a bold "Reminder ... BEFORE"
        // text.
        if (reminderMinutes == 0) {
            setMinicon(R.id.task_edit_alarm_minicon, "Alarm",
                    R.color.nearblack3);
            reminderView.setTextColor(getResources().getColor(R.color.nearblack3));
            reminderView.setText("No reminder");
        } else {
            setMinicon(R.id.task_edit_alarm_minicon, "Alarm",
                    R.color.orange);
            reminderView.setTextColor(getResources().getColor(R.color.black));

            // remindHours is total hours, not the remainder after days. Example: 90 minutes gives
            // 0 days, 1 hour and 30 minutes, shown as 1 HOUR and 30 MINS before the BEFORE suffix.
            int remindMins = reminderMinutes % 60;
            int remindHours = reminderMinutes / 60;
            int remindDays = reminderMinutes / 60 / 24;
            String dayLabel = remindDays == 1 ? " DAY " : " DAYS ";
            String hourLabel = remindHours == 1 ? " HOUR " : " HOURS ";
            // Minute counts of 0 or 1 use the singular MIN.
            String minuteLabel = remindMins <= 1 ? " MIN " : " MINS ";
            SpannableStringBuilder builder = new SpannableStringBuilder("Reminder ");
            String daysString = "<b>"
                    + (remindDays > 0 ? remindDays + dayLabel :"")
                    + "</b>";
            Spanned daysSpanned = Html.fromHtml(daysString);
            builder.append(daysSpanned);
            // Hours and minutes appear only when there is no full day. Example: 1500 minutes gives
            // 1 day, so the text reads 1 DAY BEFORE and the extra hour is not shown.
            if (remindDays == 0) {
                builder.append(Html.fromHtml("<b>" + (remindHours > 0 ? remindHours + hourLabel : "") + "</b>"));
                builder.append(Html.fromHtml(
                        "<b>"
                                + (remindHours > 0 && remindMins != 0 ? "  " : "")
                                + "</b>"));
                builder.append(Html.fromHtml("<b>" +(remindMins != 0 ? remindMins + minuteLabel :"") + "</b>"));
            }
            builder.append(Html.fromHtml(" <b>BEFORE</b>"));

            reminderView.setText(builder, TextView.BufferType.SPANNABLE);
        }

    }

    private void applyRowVisibilityById(String key, int rowId) {
        // Skipped while there is no fragment view, so rows set before onCreateView keep their
        // layout visibility.
        if (getView() !=null) {
            View v = getView().findViewById(rowId);
            applyRowVisibility(key, v);
        }
    }

	void setPendingNote(String note) {
        // Read by buildNewTask for a new task's note and by handleDoneFocus to allow saving with
        // an empty title.
        this.pendingNote = note;
	}

    void setPendingTitle(String title) {
        // A non-null title makes buildNewTask bind and save the new task at once.
        this.pendingTitle = title;
    }

    Uri getTaskUri() {
        return taskUri;
    }

	void setTaskUri(Uri uri) {
        this.taskUri = uri;
	}

    private boolean canReassign(TaskWrapper task) {
        // Reassignable only for a top-level task that is not shared, or has no owner, or is owned
        // by the current user, and only when at least one reassignable collaborator exists.
        return task.getTask().parent == 0 && (task.getTask().shared != 1
                || Strings.isNullOrEmpty(task.getTask().sharedowner)
                || task.getTask().sharedowner.equals(currentUserId()))
                && reassignableCollaborators().size() != 0;
    }

    private boolean canShare(TaskWrapper task) {
        // Sharing needs a top-level task and at least one sharable collaborator. Ownership is
        // checked later, in shareTask.
        return task.getTask().parent == 0 && sharableCollaborators().size() != 0;
    }

    /**
     * Prepare menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A non-null taskUri counts as a loaded task.
        boolean loaded = taskUri != null;
        if (host.isTwoPaneSelected()) {
            menu.setGroupVisible(R.id.task_edit_menu_group, false);
            menu.setGroupVisible(R.id.task_list_menu_group, false);
        } else {
            // hideTaskView sets INVISIBLE, which turns off all task actions below.
            boolean visible = rootView.getVisibility() == View.VISIBLE;

            menu.findItem(R.id.menu_delete).setVisible(loaded && visible);
            menu.findItem(R.id.menu_share).setVisible(loaded && visible);
            menu.findItem(R.id.menu_clone).setVisible(loaded && visible);
            // For pro users, canShare overrides the share visibility set just above. For other
            // users the reassign and subtask items keep the visibility set in the menu resource.
            if (isPro()) {
                menu.findItem(R.id.menu_reassign).setVisible(canReassign && loaded && visible);
                menu.findItem(R.id.menu_share).setVisible(canShare && loaded && visible);
                menu.findItem(R.id.menu_add_subtask).setVisible(!isSubtask && loaded && visible);
                menu.findItem(R.id.menu_promote_subtask).setVisible(isSubtask && loaded && visible);
            }
            if (isLargeScreen()) {
                // Settings is hidden on large screens, matching onOptionsItemSelected, which
                // ignores it there.
                menu.findItem(R.id.menu_settings).setVisible(false);
            }
        }
    }

    private boolean isLargeScreen() {
        return TaskListActivity.isLargeScreen();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.task_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_settings:
                if (!isLargeScreen()) {
                    // Do not start settings activity for large screens
                    Intent intent = new Intent(activity, AccountPreferenceActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.menu_delete:
                deleteTask();
                break;

            case R.id.menu_reassign:
                reassignTask();
                break;

            case R.id.menu_share:
                shareTask();
                break;

            case R.id.menu_share_external:
                shareExternal();
                break;

            case R.id.menu_clone:
                cloneTask();
                break;

            case R.id.menu_add_subtask:
                addSubtask();
                break;

            case R.id.menu_promote_subtask:
                promoteSubtask();
                break;

        }
        // Every item still goes to the superclass, and its result is returned, even for items
        // handled here.
        return super.onOptionsItemSelected(item);
    }

    private void promoteSubtask() {
        new AlertDialog.Builder(activity)
                .setMessage("Promote this subtask?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The promotion runs on the main thread when OK is pressed. Success
                        // depends on exactly one row being updated.
                        boolean okay = promoteSubtaskInDb();
                        if (okay) {
                            Toast.makeText(activity, "Task promoted.", Toast.LENGTH_LONG).show();
                            // Clearing isSubtask makes the rebuilt menu offer Add subtask in place
                            // of Promote.
                            isSubtask = false;
                            ActivityCompat.invalidateOptionsMenu(activity);
                        } else {
                            Toast.makeText(activity, "Task was not promoted.", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Only sharable collaborators are offered. The task's current share list decides which ones
     * start checked.
     */
    private void showShareDialog(TaskWrapper task, Collection<String> sharedIds) {

        final List<Collaborator> list = sharableCollaborators();

        // Lists.transform returns a lazy view, which is turned into an array when the dialog is
        // built.
        final List<String> names = Lists.transform(list, new Function<Collaborator, String>() {
            @Override
            public String apply(Collaborator input) {
                return input.name;
            }
        });

        // Initialize default selections
        final boolean [] checked = new boolean[list.size()];
        // Marks a collaborator checked when its server id appears among sharedIds. Ids that match
        // no sharable collaborator are ignored.
        for (int i=0; i<list.size(); i++) {
            String id = list.get(i).id;
            checked[i] = false;
            for (String sharedId : sharedIds) {
                if (sharedId.equals(id)) {
                    checked[i] = true;
                    break;
                }
            }
        }

        new AlertDialog.Builder(this.activity).setTitle("Share task to:")
                .setMultiChoiceItems(names.toArray(new String[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                                // The array shared with the Share button is updated in place, so
                                // the button reads the final choices.
                                checked[whichButton] = isChecked;
                            }
                        })
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();

                        // Collect IDs of checked collaborators
                        List<String> ids = new ArrayList<String>();
                        for (int i=0; i<list.size(); i++) {
                            if (checked[i]) {
                                ids.add(list.get(i).id);
                            }
                        }
                        // local_shared is set to 1 even when nothing is checked. The joined list
                        // is then empty and the toast reads "Task unshared.".
                        values.put("local_shared", 1);
                        values.put("local_shared_with", Joiner.on(",").join(ids));

                        // shareOnlyUri wraps the task URI, so this update goes to the sync
                        // adapter's share handling for this row.
                        activity.getContentResolver().update(
                                ToodledoSyncAdapter.shareOnlyUri(taskUri),
                                values,
                                null,
                                null);
                        Toast.makeText(activity,
                                ids.size() > 0 ? "Task shared." : "Task unshared.",
                                Toast.LENGTH_LONG).show();
                        host.onTaskRefreshNeeded();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    private void showCollaborationDialog(TaskWrapper task, final Collection<String> sharedIds) {
        // The message lists "Me" first when the current user's id is shared, then the other shared
        // collaborators. The owner's name is taken from the collaborator whose id equals
        // sharedowner.
        List<Collaborator> list = allCollaborators();
        List<String> names = new ArrayList<String>();
        String owner = "";
        for (String id : sharedIds) {
            if (id.equals(currentUserId())) {
                names.add("Me");
            }
        }
        for (Collaborator c : list) {
            if (c.id.equals(task.getTask().sharedowner)) {
                owner = c.name;
            } else {
                for (String id : sharedIds) {
                    if (id.equals(c.id)) {
                        names.add(c.name);
                        break;
                    }
                }
            }
        }
        // The owner name stays blank when the owner is not among the stored collaborators.
        String message = "Owned by: " + owner + "\n";
        message += "Shared with: " + Joiner.on(", ").join(names) + "\n";

        new AlertDialog.Builder(this.activity).setTitle("Collaboration").setMessage(message)
                .setPositiveButton("Remove Me", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // IDs other than the current user
                        List<String> ids = new ArrayList<String>();
                        for (String id : sharedIds) {
                            if (!id.equals(currentUserId())) {
                                ids.add(id);
                            }
                        }
                        ContentValues values = new ContentValues();
                        // Removing the current user is recorded only as these two flags on the
                        // share URI.
                        values.put("local_shared", 1);
                        values.put("local_shared_removeme", 1);

                        activity.getContentResolver().update(
                                ToodledoSyncAdapter.shareOnlyUri(taskUri),
                                values,
                                null,
                                null);
                        // The form is hidden and the host told the edit was cancelled, since the
                        // user has left this task.
                        hideTaskView();
                        Toast.makeText(activity, "Removed.", Toast.LENGTH_LONG).show();
                        host.onTaskCancelled();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    private void shareTask() {
        // loadTask returns null when taskUri is null. The menu shows Share only for a loaded task.
        TaskWrapper task = loadTask();

        Collection<String> sharedIds = task.getTask().sharedwith;
        // A pending local share change wins over the synced share list. Splitting an empty
        // localSharedWith yields one empty id, which matches no collaborator.
        if (task.localShared > 0) {
            sharedIds = Lists.newArrayList(Splitter.on(",").split(task.localSharedWith));
        }

        // The owner, or anyone on a task with no owner, edits the share list; any other user sees
        // the read-only collaboration dialog with Remove Me.
        if (Strings.isNullOrEmpty(task.getTask().sharedowner) || task.getTask().sharedowner.equals(currentUserId())) {
            // Owner is setting up sharing
            showShareDialog(task, sharedIds);

        } else {
            // Someone else owns the task.
            showCollaborationDialog(task, sharedIds);
        }
    }

    private void reassignTask() {
        // Each list entry maps by position to a reassignable collaborator, so the clicked position
        // picks that collaborator's server id.
        final List<Collaborator> collaborators = reassignableCollaborators();
        List<String> names = Lists.transform(collaborators, new Function<Collaborator, String>() {
            @Override
            public String apply(Collaborator input) {
                return input.name;
            }
        });
        new AlertDialog.Builder(this.activity).setTitle("Reassign task to:")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        Collaborator c = collaborators.get(pos);
                        ContentValues values = new ContentValues();
                        // The same values, holding the target server id, are written to the task
                        // through reassignOnlyUri and then to its children.
                        values.put("local_reassign_to", c.id);
                        activity.getContentResolver().update(
                                ToodledoSyncAdapter.reassignOnlyUri(taskUri),
                                values,
                                null,
                                null);
                        reassignChildren(values, c.id);
                        hideTaskView();
                        Toast.makeText(activity, "Task reassigned.", Toast.LENGTH_LONG).show();
                        host.onEditFinished();
                    }
                }).create().show();

    }

    private void reassignChildren(ContentValues values, String id) {
        // Children are matched by a parent equal to the task's own id field, so the row is read
        // first to get that id from the URI.
        TaskWrapper task = new TaskWrapper();
        Cursor cursor = activity.getContentResolver().query(taskUri, null, null, null, null);
        if (cursor.moveToNext()) {
            task.readFromCursor(cursor);
        }
        cursor.close();
        activity.getContentResolver().update(TasksContract.contentUri,
                values,
                "parent=?",
                new String[] {String.valueOf(task.getTask().id)});
    }

    private void addSubtask() {
        // The current task becomes the copy source, so getCopySourceId returns its id as the new
        // task's parent.
        copySourceUri = taskUri;
        isSubtask = true;
        host.onNewSubtask();
    }

    private void cloneTask() {
        new AlertDialog.Builder(this.activity)
                .setMessage("Clone this task?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (taskUri != null) {
                            // Checked again here since the task could have been cleared while the
                            // dialog was open.
                            cloneTaskNow();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    private void shareExternal() {
        // Subject and text are built from the stored templates against the current form values,
        // not the stored row.
        fillFromViews(new TaskWrapper());

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject());
        intent.putExtra(Intent.EXTRA_TEXT, shareText());
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
    }

    private void deleteTask() {
        if (taskUri != null) {
            new AlertDialog.Builder(this.activity).setMessage("Delete this task?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete goes straight to the row at taskUri. Subtasks are not
                            // touched here.
                            activity.getContentResolver().delete(taskUri, null, null);
                            hideTaskView();
                            Toast.makeText(activity, "Task deleted.", Toast.LENGTH_LONG).show();
                            host.onTaskDeleted();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
        }
    }

    public void hideTaskView() {
        // INVISIBLE rather than GONE, so the layout keeps its space. onPrepareOptionsMenu hides the task
        // actions once the root view is not VISIBLE.
        rootView.setVisibility(View.INVISIBLE);
        // Rebuilding the menu makes onPrepareOptionsMenu see the root view no longer VISIBLE.
        ActivityCompat.invalidateOptionsMenu(activity);
    }

    private boolean promoteSubtaskInDb() {
        boolean success = true;
        TaskWrapper task = new TaskWrapper();
        // As in updateTask, the stored row is read first so the columns the form does not show
        // (the task's own id, added, sharing) carry through into the update.
        Cursor cursor = activity.getContentResolver().query(taskUri, null, null, null, null);
        if (cursor.moveToNext()) {
            task.readFromCursor(cursor);
        }
        cursor.close();
        fillFromViews(task);
        // Promotion makes it a top-level task, and setId takes the row id parsed from the URI.
        task.getTask().parent = 0L;
        task.setId((int) ContentUris.parseId(taskUri));

        // Convert PARENT repeat to blank for a promoted task
        if ("PARENT".equals(task.getTask().repeat)) {
            task.getTask().repeat = "";
        }

        ContentValues contentValues = task.toContentValues();
        // Success requires exactly one updated row. The host is told about the promoted task only
        // then.
        if (activity.getContentResolver().update(taskUri, contentValues, null, null) != 1) {
            success = false;
        }
        if (success) {
            host.onTaskUpdated(task, false);
        }
        return success;
    }

    private void cloneTaskNow() {
        // The host is told first, with a null task and background saving, and then CloneTask
        // copies the row at taskUri, passing the copy source id.
        host.onTaskUpdated(null, true);
        Long copyId = getCopySourceId();
        new CloneTask(activity, taskUri).execute(copyId);
    }

    private Long getCopySourceId() {
        Long id;
        // Returns 0 when no copy source is set. Otherwise it reads the source row and returns its
        // own id field; with no row found, it returns the id a new TaskWrapper holds.
        if (copySourceUri == null) {
            id = 0L;
        } else {
            TaskWrapper task = new TaskWrapper();
            Cursor cursor = activity.getContentResolver().query(copySourceUri, null, null, null, null);
            if (cursor.moveToNext()) {
                task.readFromCursor(cursor);
            }
            cursor.close();
            id = task.getTask().id;
        }
        return id;
    }

    private List<Collaborator> reassignableCollaborators() {
        List<Collaborator> list = new ArrayList<Collaborator>();
        // Returns only rows flagged reassignable=1, each as a Collaborator with the serverid
        // column as id and the name column as name.
        Cursor collabCursor = activity.getContentResolver().query(CollaboratorsContract.contentUri,
                null,
                "reassignable=1",
                null, null, null);

        while (collabCursor.moveToNext()) {
            Collaborator collaborator = new Collaborator();
            collaborator.id = collabCursor.getString(collabCursor.getColumnIndex("serverid"));
            collaborator.name = collabCursor.getString(collabCursor.getColumnIndex("name"));
            list.add(collaborator);
        }
        collabCursor.close();
        return list;
    }

    private List<Collaborator> sharableCollaborators() {
        List<Collaborator> list = new ArrayList<Collaborator>();
        // Same mapping as reassignableCollaborators, restricted to rows flagged sharable=1.
        Cursor collaborators = activity.getContentResolver().query(CollaboratorsContract.contentUri,
                null,
                "sharable=1",
                null, null, null);
        while (collaborators.moveToNext()) {
            Collaborator c = new Collaborator();
            c.id = collaborators.getString(collaborators.getColumnIndex("serverid"));
            c.name = collaborators.getString(collaborators.getColumnIndex("name"));
            list.add(c);
        }
        collaborators.close();
        return list;
    }

    private List<Collaborator> allCollaborators() {
        List<Collaborator> list = new ArrayList<Collaborator>();
        // Every collaborator row, used to name the owner and the shared users in the collaboration
        // dialog.
        Cursor collaborators = activity.getContentResolver().query(CollaboratorsContract.contentUri,
                null, null, null, null, null);
        while (collaborators.moveToNext()) {
            Collaborator c = new Collaborator();
            c.id = collaborators.getString(collaborators.getColumnIndex("serverid"));
            c.name = collaborators.getString(collaborators.getColumnIndex("name"));
            list.add(c);
        }
        collaborators.close();
        return list;
    }

    private void markCompleted() {
        if (taskUri != null  // Editing a new, unedited task
                && !isSubtask // Subtasks are complete by entering complete date
                && titleView.getText().length() != 0) { // Corner case title blanked

            // Completing a task brings a hidden form back into view.
            rootView.setVisibility(View.VISIBLE);
            TaskWrapper loadedTask = new TaskWrapper();
            Cursor cursor = activity.getContentResolver().query(taskUri, null, null, null, null);
            if (cursor.moveToNext()) {
                loadedTask.readFromCursor(cursor);
                // The stored parent is checked as well as isSubtask, since a stored subtask also
                // returns here without touching children.
                if (loadedTask.getTask().parent != 0) {
                    // Subtasks are complete by entering complete date
                    cursor.close();
                    return;
                }
            }
            cursor.close();
            ContentValues values = new ContentValues();
            long time = Calendar.getInstance().getTimeInMillis()/1000;
            // Children get today's date as noon epoch seconds and the current time in seconds as
            // modified.
            values.put("completed", DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis()));
            values.put("modified", time);
            // Only children whose repeat is empty are completed. A repeating child keeps its
            // completed value.
            int count = activity.getContentResolver().update(TasksContract.contentUri,
                    values,
                    "parent=? AND repeat=?",
                    new String[] {String.valueOf(loadedTask.getTask().id), ""});
            // When any child changed, every non-deleted child is read again and reported to the
            // host, including repeating children this update skipped.
            if (count != 0) {
                Cursor childCursor = activity.getContentResolver().query(TasksContract.contentUri,
                        null,
                        "localdeleted=0 AND parent=?",
                        new String[] {String.valueOf(loadedTask.getTask().id)},
                        null);
                childCursor.moveToFirst();
                while (!childCursor.isAfterLast()) {
                    TaskWrapper task = new TaskWrapper();
                    task.readFromCursor(childCursor);
                    host.onTaskUpdated(task, false);
                    childCursor.moveToNext();
                }
                childCursor.close();
            }
        }
    }

    /**
     * With an empty title and no force, nothing is written: only needsSave is set, and onPause()
     * later calls this again with forceSave true. A forced save with an empty title stores
     * "Untitled Task" (see fillFromViews). Otherwise the row is updated when taskUri is set, or
     * created, which assigns taskUri.
     */
    private void saveTask(boolean forceSave) {
        if (titleView.getText().length() == 0 && !forceSave) {
            // We leave the task in memory in any form, but it won't be saved to DB until you type text
            // into the task.
            needsSave = true;
        } else {

            // A save after hideTaskView brings the form back into view.
            rootView.setVisibility(View.VISIBLE);
            if (taskUri != null) {
                updateTask();
            } else {
                insertTask();
            }
        }
    }

    private void insertTask() {
        TaskWrapper task = new TaskWrapper();
        // A new task gets a random id of its own, kept in taskId. That id, not the row id, is the
        // parent value its subtasks store.
        task.getTask().id = RandomIds.nextRandomLong();
        taskId = task.getTask().id;
        fillFromViews(task);

        // The returned URI becomes taskUri, so later saves on this form update this row.
        taskUri = activity.getContentResolver().insert(TasksContract.contentUri, task.toContentValues());
        Toast.makeText(activity, "Task created.", Toast.LENGTH_LONG).show();
        // The row id parsed from the new URI is set on the wrapper before it goes to the host.
        task.setId((int) ContentUris.parseId(taskUri));

        // Pass the stored task with its row id to the host
        host.onTaskUpdated(task, true);
        // Rebuilds the menu, since the task-only items need a non-null taskUri.
        ActivityCompat.invalidateOptionsMenu(activity);
    }

    private void updateTask() {
        Cursor cursor = null;
        try {
            TaskWrapper task = new TaskWrapper();
            // The stored row is read first so columns the form does not set survive the update.
            // fillFromViews then overwrites the form's columns.
            cursor = activity.getContentResolver().query(taskUri, null, null, null, null);
            if (cursor.moveToNext()) {
                task.readFromCursor(cursor);
            }
            fillFromViews(task);
            // Set after fillFromViews, so every update stamps the current time even though
            // fillFromViews fills modified only when it is 0.
            task.getTask().modified = Calendar.getInstance().getTimeInMillis()/1000;

            ContentValues contentValues = task.toContentValues();
            activity.getContentResolver().update(taskUri, contentValues, null, null);
            // Rebinding runs with updatingUi raised, so the view changes it makes do not set off
            // another save.
            host.onTaskUpdated(task, false);

            // Rebind the saved task to refresh the form
            bindTask(task);

        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is handled here. Its message goes to a debug
            // notification and an error dialog, and pressing OK calls finish() on getActivity().
            String message = e.getMessage();
            NotificationHelper.showDebugNotification(getActivity(), message);
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage(message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getActivity().finish();
                                }
                            })
                    .create().show();
        } finally {
            // Closes the cursor on both the normal and the error path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void fillFromViews(TaskWrapper task) {

        String titleString = titleView.getText().toString();
        // An empty title is stored as "Untitled Task". The form keeps its empty text until the
        // saved task is bound again.
        if (titleString.length() == 0) {
            titleString = "Untitled Task";
        }
        task.getTask().title = titleString;

        // The account comes from the spinner's selected position, even when the spinner is hidden
        // for a single account.
        task.setAccount(accountAdapter.getItem(accountSpinner.getSelectedItemPosition()));

        // Unchecked stores 0. Checked keeps an existing completed date and stamps today only when
        // none is stored.
        if (!completedCheckBox.isChecked()) {
            task.getTask().completed = 0L;
        } else if (task.getTask().completed == 0) {
            task.getTask().completed = DateUtils.toLocalEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis());
        }

        if (isSubtask) {
            // A parent set through setParentId wins when greater than 0; otherwise the copy
            // source's id is used, which is 0 with no copy source. A non-subtask keeps the parent
            // read from the stored row.
            if (parentId > 0) {
                task.getTask().parent = parentId;
            } else {
                task.getTask().parent = getCopySourceId();
            }
        }
        // The spinners' selected item ids, not their positions, are stored as context, folder,
        // goal and location.
        task.getTask().context = contextSpinner.getSelectedItemId();
        task.getTask().folder = folderSpinner.getSelectedItemId();
        task.getTask().goal = goalSpinner.getSelectedItemId();
        task.getTask().location = locationSpinner.getSelectedItemId();
        task.getTask().duedatemod = dueDateMod;
        // The millisecond fields are turned back into seconds: dates as noon epoch seconds, times
        // as local epoch seconds, the reverse of bindTask.
        task.getTask().duedate = DateUtils.toNoonEpochSeconds(dueDate);
        task.getTask().duetime = DateUtils.toLocalEpochSeconds(dueTime);
        task.getTask().remind = reminderMinutes;
        task.getTask().timer = timerSeconds;
        task.getTask().timeron = timerOnTime;
        task.getTask().star = starCheckBox.isChecked() ? 1 : 0;
        task.getTask().priority = (int) prioritySpinner.getSelectedItemId();
        // The tag label is cleaned by normalizeTags before it is stored.
        task.getTask().tag = normalizeTags(tagView.getText().toString()).toString();
        task.getTask().status = (int) statusSpinner.getSelectedItemId();
        task.getTask().starttime = DateUtils.toLocalEpochSeconds(startTime);
        task.getTask().startdate = DateUtils.toNoonEpochSeconds(startDate);
        // getReal maps the friendly label to its stored form. When it returns null, the label
        // itself is used, and convertToRRule gets the text plus whether the repeat counts from
        // completion.
        String simple = Repeat.getReal(repeatView.getText().toString());
        if (simple == null) {
            simple = repeatView.getText().toString();
        }
        task.getTask().repeat = Repeat.convertToRRule(simple, !fromDueDateRadio.isChecked());
        // repeatfrom is 0 for the due date and 1 for the completion date, the same coding bindTask
        // reads.
        if (fromDueDateRadio.isChecked()) {
            task.getTask().repeatfrom = 0;
        } else {
            task.getTask().repeatfrom = 1;
        }
        task.getTask().note = noteText;
        // Length is stored in minutes, from the two spinner positions.
        task.getTask().length = lengthMinutes();

        // Initialize "added" field if unset
        if (task.getTask().added == 0) {
            task.getTask().added = Calendar.getInstance().getTimeInMillis() / 1000;
        }
        // Initialize "modified" field if unset
        if (task.getTask().modified == 0) {
            task.getTask().modified = Calendar.getInstance().getTimeInMillis() / 1000;
        }
    }

    private String normalizeTags(String input) {
        // Leading and trailing commas, spaces and tabs are stripped before splitting. Example: "
        // a, ,b ,\t" becomes "a, ,b" and splits into "a", " " and "b".
        List<String> list = Arrays.asList(input.replaceAll("^[, \t]+|[, \t]+$", "").split(","));
        StringBuilder builder = new StringBuilder();
        for (String t : list) {
            // Blank pieces are dropped and the rest trimmed, so the example builds "a, b, ".
            if (!t.matches("^\\s*$")) {
                builder.append(t.trim());
                builder.append(", ");
            }
        }
        // The trailing separator is removed, so the example ends as "a, b". An empty input gives
        // an empty result.
        return builder.toString().replaceAll("[, \t]+$", "");
    }

    private int lengthMinutes() {
        // Positions equal values in both spinners. Example: hour position 2 and minute position 15
        // give 2 * 60 + 15 = 135 minutes.
        int hoursIndex = hourSpinner.getSelectedItemPosition();
        int minutesIndex = minuteSpinner.getSelectedItemPosition();
        return hoursIndex * 60 + minutesIndex;
    }

    private void setLengthFields(int lengthMinutes) {
        // Example: 135 minutes gives 2 hours and 135 - 120 = 15 minutes, which are selected as
        // positions 2 and 15.
        int hours = lengthMinutes / 60;
        int minutes = lengthMinutes - (hours * 60);

        // If a value was loaded from the database that isn't in our list,
        // add as many entries to the list as needed.
        if (hours >= hourOptions.size()) {
            rebuildHourOptions(hours);
        }
        hourSpinner.setSelection(hours);
        minuteSpinner.setSelection(minutes);
    }

    private void rebuildHourOptions(int hours) {
        // Clearing the static list changes it for every instance, and later createLengthAdapters
        // calls copy the longer list.
        hourOptions.clear();
        for (int i = 0; i <= hours; i++) {
            hourOptions.add(String.valueOf(i));
        }
        hourAdapter = new StringSpinnerAdapter(activity,
                android.R.layout.simple_spinner_item,
                hourOptions.toArray(new String[hourOptions.size()]));
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter is needed because the old one holds its own copy of the former entries.
        hourSpinner.setAdapter(hourAdapter);
    }

    private String shareSubject() {
        // Stored templates take precedence over the defaults from AccountNestedPreferenceFragment.
        String subject = prefs.getString("preference_share_template_subject",
                AccountNestedPreferenceFragment.defaultSubjectTemplate());
        // Placeholders in the subject are filled from the current form by applyTemplate.
        return applyTemplate(subject);
    }

    private String shareText() {
        // The default body template is built for this activity when no stored template exists.
        String text = prefs.getString("preference_share_template_text",
                AccountNestedPreferenceFragment.buildTextTemplate(activity));
        return applyTemplate(text);
    }

    /**
     * Substitute field placeholders like ${Title} with task data for this form.
     */
    private String applyTemplate(String template) {
        // Each placeholder is replaced at every literal occurrence. Spinner values use the name of
        // the item at the selected position, and dates use the label text as shown.
        template = template.replace("${Title}", titleView.getText())
                .replace("${Star}", starCheckBox.isChecked() ? "yes" : "no")
                .replace("${Context}", this.contextAdapter.getItem(contextSpinner.getSelectedItemPosition()).name)
                .replace("${Folder}", this.folderAdapter.getItem(folderSpinner.getSelectedItemPosition()).name)
                .replace("${Goal}", this.goalAdapter.getItem(goalSpinner.getSelectedItemPosition()).name)
                .replace("${Location}", this.locationAdapter.getItem(locationSpinner.getSelectedItemPosition()).name)
                .replace("${StartDate}", startDateView.getText())
                .replace("${DueDate}", dueDateView.getText());
        String repeatLabel = repeatView.getText().toString();
        // Any non-empty label, including the NONE text itself, fills ${RepeatFrom} from the radio
        // buttons. Only an empty label uses the NONE text with an empty ${RepeatFrom}.
        if (repeatLabel.length() > 0) {
            template = template.replace("${Repeat}", repeatLabel);

            // If there is a repeat, we say whether it repeats from due date
            if (fromDueDateRadio.isChecked()) {
                template = template.replace("${RepeatFrom}", "from due date");
            } else {
                template = template.replace("${RepeatFrom}", "from completion date");
            }
        } else {
            template = template.replace("${Repeat}", Repeat.NONE.simple)
                    .replace("${RepeatFrom}", "");
        }
        // A trailing ", " is stripped from the tag text, and a null note becomes an empty string.
        return template.replace("${Priority}", this.priorityAdapter.getItem(prioritySpinner.getSelectedItemPosition()).name)
                .replace("${Tag}", tagView.getText().toString().replaceAll(", $", ""))
                .replace("${Status}", this.statusAdapter.getItem(statusSpinner.getSelectedItemPosition()).name)
                .replace("${Notes}", noteText != null ? noteText : "");
    }

    /**
     * Callback from repeat dialog
     * @param repeat user-friendly repeat string
     */
    @Override
    public void onRepeatSelected(String repeat) {
        // The label must change before updateCheckboxDrawable, which reads it. The label change
        // fires the text watcher, which saves.
        setRepeatLabel(repeat);
        updateCheckboxDrawable();
        refreshMinicons();
    }

    @Override
    public void onStartDateTimeSet(long date, long time) {
        // Both values are set before updateStartLabel reads them. Its setText fires the text
        // watcher, so the save sees the new date and time.
        this.startDate = date;
        this.startTime = time;
        updateStartLabel();
        refreshMinicons();
    }

    private void updateStartLabel() {
        // Builds "Starts " plus the upper-cased, bold describeDue text, or "No start date". A set
        // time appends " @ " and the bold, upper-cased time.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (this.startDate > 0) {
            builder.append("Starts ");
            builder.append(Html.fromHtml("<b>" + DueDateSort.describeDue(this.startDate).toUpperCase() + "</b>"));
        } else {
            builder.append("No start date");
        }
        if (this.startTime > 0) {
            builder.append(" @ ");
            builder.append(Html.fromHtml("<b>" + DateUtils.formatTime(this.startTime).toUpperCase() + "</b>"));
        }
        startDateView.setText(builder, TextView.BufferType.SPANNABLE);
    }


    @Override
    public void onDueDateChosen(int dueDateMod, long dueMillis, long dueTimeMillis, int reminderMinutes) {
        // All four values are stored before updateDueLabel, whose setText triggers the save, and
        // before refreshMinicons, which rebuilds the reminder text from reminderMinutes.
        this.dueDateMod = dueDateMod;
        this.dueDate = dueMillis;
        this.dueTime = dueTimeMillis;
        this.reminderMinutes = reminderMinutes;
        updateDueLabel();
        refreshMinicons();
    }

    @Override
    public void onNoteSet(String note) {
        // The note has no text watcher, so this saves directly. On large screens the web view is
        // reinflated and the field replaced before the content is set.
        this.noteText = note;
        if (isLargeScreen()) {
            this.webView = webView.reinflateIn(getActivity());
        }
        webView.setContent(this.noteText);
        saveTask(false);
    }

    @Override
    public void onTagsSet(String value) {
        // The tag label's setText fires the text watcher, which saves the tags.
        tagView.setText(value);
        refreshMinicons();
    }

    /**
     * Callback from timer set dialog
     */
    @Override
    public void onTimerSet(long timerSeconds, long timerOnTime) {
        // Both values are set before the label update, whose setText triggers the save.
        this.timerSeconds = timerSeconds;
        this.timerOnTime = timerOnTime;
        updateTimerLabel();
        refreshMinicons();
    }

    private void updateTimerLabel() {
        timerView.setText(Timer.toText(timerSeconds, timerOnTime, true));
    }

    private void updateDueLabel() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // A due date gets the dueDateMod operator prefix in grey, then the bold, upper-cased
        // describeDue text; a set time appends " @ " and the bold time.
        if (this.dueDate > 0) {
            builder.append("Due ");
            builder.append(Html.fromHtml(
                    "<font color='#c1c1c1'>"+DueDateSort.operatorPrefix(this.dueDateMod)+"</font>"));
            builder.append(Html.fromHtml("<b>" + DueDateSort.describeDue(this.dueDate).toUpperCase() + "</b>"));
        } else {
            builder.append("No due date");
        }
        if (this.dueTime > 0) {
            builder.append(" @ ").append(Html.fromHtml("<b>"
                    + DateUtils.formatTime(this.dueTime).toUpperCase() + "</b>"));
        }
        dueDateView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Set repeat label by user-friendly repeat text
     * @param repeat user-friendly repeat expression
     */
    private void setRepeatLabel(String repeat) {
        // Only an exact NONE label hides the repeat-from row. Any other text shows it.
        if (repeat.equals(Repeat.NONE.simple)) {
            this.repeatFromRow.setVisibility(View.GONE);
        } else {
            this.repeatFromRow.setVisibility(View.VISIBLE);
        }
        repeatView.setText(repeat);
    }

	/** Load task from database into memory.
	 *
	 * @return Latest version of task
	 */
    public TaskWrapper loadTask() {
	    // Returns null and changes nothing when taskUri is null. Otherwise it asks for every
	    // column in TasksContract.columnMap.
	    TaskWrapper task = null;
        if (taskUri != null) {
            Set<String> keySet = TasksContract.columnMap.keySet();
            Cursor cursor = activity.getContentResolver().query(taskUri,
                    keySet.toArray(new String[keySet.size()]),
                    null,
                    null,
                    null);
            // Exactly one row must come back. Zero or several rows leave task null, and
            // AppRuntimeException is thrown after the cursor is closed.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst(); // Only one task should show up
                task = new TaskWrapper();
                task.readFromCursor(cursor);
                // Reading a task also refreshes isSubtask, both menu flags and taskId, and
                // rebuilds the menu so they take effect.
                isSubtask = task.getTask().parent != 0;
                canReassign = canReassign(task);
                canShare = canShare(task);
                ActivityCompat.invalidateOptionsMenu(activity);
            }
            cursor.close();
            if (task == null) {
                throw new AppRuntimeException();
            }
            taskId = task.getTask().id;
		}
	    return task;
	}

    /**
     * Repeating tasks that are not completed get a distinct checkbox drawable.
     */
    private void updateCheckboxDrawable() {
        if (!repeatView.getText().toString().equals(Repeat.NONE.simple)) {
            if (!completedCheckBox.isChecked()) {
                completedCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.custom_checkbox1));
            } else {
                completedCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.custom_checkbox));
            }
        } else {
            completedCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.custom_checkbox));
        }
    }

	/**
	 * Display task in the GUI
	 */
    public void bindTask(final TaskWrapper task) {
        // Raised first and lowered last, so none of the view changes in between triggers a save.
        updatingUi = true;
        rootView.setVisibility(View.VISIBLE);
        titleView.setText(task.getTask().title);
        titleView.setVisibility(View.VISIBLE);
        // Only the context adapter is pointed at the task's account here. Folder and goal lookups
        // in selectFolder and selectGoal use account 0 when they rebuild.
        contextAdapter.setAccountName(task.getAccount());
        Long added = task.getTask().added;
        // Stored timestamps are seconds and are multiplied by 1000 before formatting. A zero value
        // leaves the label blank.
        addedView.setText( added == 0 ? ""
                : (" ADDED: " + DateUtils.formatDate(added * 1000, activity)));
        Long mod = task.getTask().modified;
        modifiedView.setText( mod == 0 ? ""
                : (" EDITED: " + DateUtils.formatDate(mod * 1000, activity) ));
        Long completed = DateUtils.secondsToUtcMillis(task.getTask().completed);
        completedView.setText( completed == 0 ? ""
                : (" COMPLETED: " + DateUtils.formatDate(completed, activity)));
        contextSpinner.setSelection(contextAdapter.findPosition(task.getTask().context));
        selectFolder(task.getTask().folder);
        selectGoal(task.getTask().goal);
        locationSpinner.setSelection(locationAdapter.findPosition(task.getTask().location));
        // With updatingUi raised, this setChecked does not run completedListener, so binding a
        // completed task never calls markCompleted.
        completedCheckBox.setChecked(task.getTask().completed != 0);
        // Seconds become milliseconds here, the reverse of the conversion in fillFromViews.
        dueDate = DateUtils.secondsToUtcMillis(task.getTask().duedate);
        dueTime = DateUtils.secondsToUtcMillis(task.getTask().duetime);
        dueDateMod = task.getTask().duedatemod;
        reminderMinutes = task.getTask().remind;
        updateDueLabel();
        timerSeconds = task.getTask().timer;
        timerOnTime = task.getTask().timeron;
        starCheckBox.setChecked(task.getTask().star != 0);
        prioritySpinner.setSelection(priorityAdapter.findPosition(task.getTask().priority));
        // Tags are cleaned on the way in too, so the label matches what fillFromViews would store.
        tagView.setText(normalizeTags(task.getTask().tag));
        statusSpinner.setSelection(statusAdapter.findPosition(task.getTask().status));
        startDate = DateUtils.secondsToUtcMillis(task.getTask().startdate);
        startTime = DateUtils.secondsToUtcMillis(task.getTask().starttime);
        updateStartLabel();
        noteText = task.getTask().note;
        if (isLargeScreen()) {
            webView = webView.reinflateIn(getActivity());
        }
        webView.setContent(noteText);
        // The subtask row is hidden for subtasks and for non-pro users. Otherwise the count reads
        // "1 subtask" or "N subtasks", and 0 gives "0 subtasks", which refreshMinicons greys.
        if (task.getTask().parent != 0) {
            this.subtaskRow.setVisibility(View.GONE);
        } else if (!isPro()) {
            this.subtaskRow.setVisibility(View.GONE);
        } else {
            this.subtaskRow.setVisibility(View.VISIBLE);
            String count = String.valueOf(task.subtaskCount);
            String subtasksText =
                    (task.subtaskCount == 1) ? count +" subtask"
                            : count +" subtasks";
            subtaskCountView.setText(subtasksText);
        }

        // A note holding a content URI is shown as an image
        if (task.getTask().note != null && task.getTask().note.startsWith("content://")) {
            try {

                // The image is decoded scaled for about 300x300, and a tap opens the URI in a
                // viewer. Any of the three caught failures is only logged, and the rest of the
                // form is still bound.
                imageView.setImageBitmap(this.decodeSampled(Uri.parse(task.getTask().note), 300, 300));
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(task.getTask().note)));
                    }
                });

            } catch (FileNotFoundException e) {
                Log.e("TaskEditFragment", "FileNotFound:" +task.getTask().note);
            } catch (IOException e) {
                Log.e("TaskEditFragment","IOException", e);
            } catch (IllegalStateException e) {
                Log.e("TaskEditFragment","IllegalStateException", e);
            }
        }

        // getSimple maps the stored value to its friendly label; when it returns null the raw
        // value is used. RRULE text or PARENT is converted to the Toodledo form before it becomes
        // the label.
        String simple = Repeat.getSimple(task.getTask().repeat);
        if (simple == null) {
            simple = task.getTask().repeat;
        }
        if (simple.contains("FREQ=") || simple.contains("PARENT")) {
            simple = Repeat.convertToToodledo(simple);
        }
        setRepeatLabel(simple);
        // A repeatfrom of anything other than 0 or 1 leaves the radio buttons as they were.
        if (task.getTask().repeatfrom == 0) {
            fromDueDateRadio.setChecked(true);
        } else if (task.getTask().repeatfrom == 1) {
            fromCompletionRadio.setChecked(true);
        }

        setLengthFields(task.getTask().length);

        updateTimerLabel();
        updateCheckboxDrawable();
        // Re-records the positions just bound, so spinnerListener treats only later moves as
        // changes.
        bindSpinnerTags();
        refreshMinicons();
        updatingUi = false;
	} // end bindTask


    @Override
    public void onPause() {
        super.onPause();
        // In two-pane mode the focused field is finished first. needsSave forces the save that
        // saveTask skipped for an empty title, so the task is stored as "Untitled Task".
        if (host.isTwoPaneSelected()) {
            onDone();
        }
        if (needsSave) {
            saveTask(true);
        }
        // Focus is cleared after any save, so it does not stay on the title.
        titleView.clearFocus();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility is applied first, then the title listeners and icons are set up and
        // refreshed, and the change listeners are attached last. setRetainInstance(true) keeps
        // this instance across configuration changes.
        applyFieldVisibility();
        setTitleListeners();
        setRetainInstance(true);
        setupRowMinicons();
        refreshMinicons();
        bindListeners();
    }

    TaskWrapper buildNewTask() {
        // Builds the defaults for a new task from the host's current view and filter and from the
        // new-task preferences. Nothing is stored unless a pending title is set.
        TaskWrapper task = new TaskWrapper();
        if (pendingNote != null) {
            task.getTask().note = pendingNote;
        }
        if (pendingTitle != null) {
            task.getTask().title = pendingTitle;
        }

        if (isSubtask) {
            // A subtask takes the copy source's id as its parent, or 0 with no copy source.
            task.getTask().parent = getCopySourceId();
        }

        // Global defaults
        task.getTask().star = prefs.getBoolean("preference_new_task_default_star", false) ? 1 : 0;

        // In the Main view, filter 1 forces the star on, overriding the star preference.
        if ("Main".equals(host.getViewByKey()) &&
                host.getCurrentFilter().intValue() == 1) {
            task.getTask().star = 1;
        }

        // Default to current view filter if any
        if ("Folder".equals(host.getViewByKey()) && host.getCurrentFilter() != -1) {
            // A folder filter other than -1 becomes the folder. Otherwise the preference string is
            // parsed as a Long, with "0" when unset; a non-numeric value throws
            // NumberFormatException.
            task.getTask().folder = host.getCurrentFilter();
        } else {
            task.getTask().folder = Long.valueOf(prefs.getString(
                    "preference_new_task_default_folder",
                    String.valueOf(0)));
        }

        if ("Context".equals(host.getViewByKey()) && host.getCurrentFilter() != -1) {
            task.getTask().context = host.getCurrentFilter();
        } else {
            task.getTask().context = Long.valueOf(prefs.getString(
                    "preference_new_task_default_context",
                    String.valueOf(0)));
        }
        if ("Goal".equals(host.getViewByKey()) && host.getCurrentFilter() != -1) {
            task.getTask().goal = host.getCurrentFilter();
        } else {
            task.getTask().goal = Long.valueOf(prefs.getString(
                    "preference_new_task_default_goal",
                    String.valueOf(0)));
        }
        Date startDateValue = null;
        // The preference holds an option index for dateForOption. Options 0 and unknown ones give
        // null, stored as 0, meaning no start date.
        int startdateIndex = Integer.valueOf(prefs.getString("preference_new_task_default_startdate",
                String.valueOf(0)));
        startDateValue = dateForOption(startdateIndex);
        if (startDateValue == null) {
            task.getTask().startdate = 0L;
        } else {
            task.getTask().startdate = DateUtils.toNoonEpochSeconds(startDateValue.getTime());
        }
        task.getTask().starttime = 0L;
        String startTimeString = prefs.getString("preference_new_task_default_starttime", String.valueOf(0));
        int hour = TimePreference.parseHour(startTimeString);
        int minute = TimePreference.parseMinute(startTimeString);
        // An hour of 99 from parseHour means no start time. Example: 09:30 becomes today at 9:30,
        // converted to local epoch seconds.
        if (hour == 99) {
            task.getTask().starttime = 0L;
        } else {
            Calendar calendar = Calendar.getInstance();
            DateUtils.clearTime(calendar);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            task.getTask().starttime = DateUtils.toLocalEpochSeconds(calendar.getTimeInMillis());
        }
        Date dueDateValue = null;
        int duedateIndex = Integer.valueOf(prefs.getString("preference_new_task_default_duedate",
                String.valueOf(0)));
        dueDateValue = dateForOption(duedateIndex);
        if (dueDateValue == null) {
            task.getTask().duedate = 0L;
        } else {
            task.getTask().duedate = DateUtils.toNoonEpochSeconds(dueDateValue.getTime());
        }

        // Reminder cannot be set without a due date
        if (task.getTask().duedate > 0) {
            // The reminder preference applies only when a due date was set, since a reminder needs
            // one; the stored value counts minutes before.
            String reminderString = prefs.getString(
                    "preference_new_task_default_alarm",
                    String.valueOf(0));
            task.getTask().remind = Integer.valueOf(reminderString);// 0 == none
        } else {
            task.getTask().remind = 0;
        }
        task.getTask().duedatemod = 0;
        String dueTimeString = prefs.getString("preference_new_task_default_duetime", String.valueOf(0));
        int dueHour = TimePreference.parseHour(dueTimeString);
        int dueMinute = TimePreference.parseMinute(dueTimeString);
        // Same 99 rule as the start time: no due time, or today at the chosen hour and minute.
        if (dueHour == 99) {
            task.getTask().duetime = 0L;
        } else {
            Calendar dueCalendar = Calendar.getInstance();
            DateUtils.clearTime(dueCalendar);
            dueCalendar.set(Calendar.HOUR_OF_DAY, dueHour);
            dueCalendar.set(Calendar.MINUTE, dueMinute);
            task.getTask().duetime = DateUtils.toLocalEpochSeconds(dueCalendar.getTimeInMillis());
        }
        // The Priority view uses -2 as no filter because -1 is itself a priority value (see
        // updatePriorityIcon), and that value is used directly.
        if ("Priority".equals(host.getViewByKey())
                && host.getCurrentFilter() != -2) {
            task.getTask().priority = host.getCurrentFilter().intValue();
        } else {
            task.getTask().priority = Integer.valueOf(prefs.getString(
                    "preference_new_task_default_priority",
                    String.valueOf(0)));
        }
        // A tag filter other than -1 and 0 is looked up by id in a freshly built tag adapter and
        // its name stored. Filter 0 means no tag, and other views use the tag preference.
        if ("Tag".equals(host.getViewByKey())
                && host.getCurrentFilter() != -1
                && host.getCurrentFilter() != 0) {

            createTagAdapter();
            int tagPosition = tagAdapter.findPositionById(host.getCurrentFilter());
            task.getTask().tag = tagAdapter.getItem(tagPosition).name;
        } else if ("Tag".equals(host.getViewByKey())
                && host.getCurrentFilter() == 0) {
            task.getTask().tag = "";
        } else {
            task.getTask().tag = prefs.getString(
                    "preference_new_task_default_tag",
                    "");
        }
        if ("Status".equals(host.getViewByKey())
                && host.getCurrentFilter() != -1) {
            task.getTask().status = host.getCurrentFilter().intValue();
        } else {
            task.getTask().status = Integer.valueOf(prefs.getString(
                    "preference_new_task_default_status",
                    String.valueOf(0)));
        }
        if ("Location".equals(host.getViewByKey())
                && host.getCurrentFilter() != -1) {
            task.getTask().location = host.getCurrentFilter();
        } else {
            task.getTask().location = Long.valueOf(prefs.getString(
                    "preference_new_task_default_location",
                    String.valueOf(0)));
        }
        int repeatIndex = Integer.valueOf(prefs.getString(
                "preference_new_task_default_repeat",
                String.valueOf(0)));
        // An index beyond Repeat.ALL leaves the repeat as a new TaskWrapper holds it.
        if (Repeat.ALL.length > repeatIndex) {
            task.getTask().repeat = Repeat.ALL[repeatIndex].real;
        }
        String lengthText = prefs.getString(
                "preference_new_task_default_length", String.valueOf(0) );
       // The length preference is stored as text and turned into minutes by Length.fromText.
       task.getTask().length = Length.fromText(lengthText);

        if (pendingTitle != null) {
            // Only a pending title binds the new task and saves it at once. Otherwise the caller
            // gets the task unbound and unsaved.
            bindTask(task);
            saveTask(false);
        }
        return task;
    }

    private Bitmap decodeSampled(Uri imagePath, int reqWidth, int reqHeight) throws IOException {
        Log.d("TaskEditFragment", "decodeSampledBitmapFromStream");
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight and returns no
        // bitmap. The stream is opened again for the second pass because the first one has been
        // read.
        sizeOptions.inJustDecodeBounds = true;
        InputStream boundsInput = this.activity.getContentResolver().openInputStream(imagePath);
        Bitmap bitmap = BitmapFactory.decodeStream(boundsInput, null, sizeOptions);
        boundsInput.close();

        // Calculate inSampleSize
        sizeOptions.inSampleSize = calculateInSampleSize(sizeOptions, reqWidth, reqHeight);

        // The second pass decodes at the computed factor, so a 1200x900 image requested at 300x300
        // is decoded about 400x300.
        Log.d("TaskEditFragment", "inSampleSize="+sizeOptions.inSampleSize);
        // Decode bitmap with inSampleSize set
        sizeOptions.inJustDecodeBounds = false;
        // inJustDecodeBounds was set back to false just before, so this pass returns the scaled
        // bitmap.
        InputStream sampledInput = this.activity.getContentResolver().openInputStream(imagePath);
        bitmap = BitmapFactory.decodeStream(sampledInput, null, sizeOptions);
        sampledInput.close();
        return bitmap;
    }

    private Date dateForOption(int option) {
        Date date = null;
        // Option 1 is today, 2 tomorrow, 3 in two days, 4 in seven days and 5 in one month. Any
        // other option, 0 included, returns null, meaning no date.
        switch (option) {
            case 1:
                date = DateUtils.getCalendarAfterDays(0).getTime();
                break;
            case 2:
                date = DateUtils.getCalendarAfterDays(1).getTime();
                break;
            case 3:
                date = DateUtils.getCalendarAfterDays(2).getTime();
                break;
            case 4:
                date = DateUtils.getCalendarAfterDays(7).getTime();
                break;
            case 5:
                date = DateUtils.getCalendarAfterMonths(1).getTime();
                break;
        }
        return date;
    }

    public Spinner getAccountSpinner() {
        return accountSpinner;
    }

    public void setPrefs(SharedPreferences prefs) {
        // Replaces the preferences used by most reads here. isPro and currentUserId still read the
        // default preferences.
        this.prefs = prefs;
    }

    private boolean isPro() {
        // Detached fragments count as not pro. Any non-zero preference_pro counts as pro here.
        if (activity == null) return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int accounts = prefs.getInt("preference_pro", 0);
        return accounts != 0;
    }

    public void setSubtask(boolean isSubtask) {
        // Changes how fillFromViews and buildNewTask set the parent and which subtask menu item
        // shows.
        this.isSubtask = isSubtask;
    }

    /**
     * Handles copy and paste for the title field itself. Creating returns true so the action mode
     * opens with its menu, and preparing returns false since it changes nothing.
     */
    private class TextActionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case android.R.id.copy:
                    if (titleView.isFocused()) {
                        int min = 0;
                        int start = titleView.getSelectionStart();
                        int end = titleView.getSelectionEnd();

                        // Selection start can come after end, and either can be -1, so both are
                        // ordered and clamped at 0 before taking the text.
                        min = Math.max(0, Math.min(start, end));
                        int max = Math.max(0, Math.max(start, end));
                        final CharSequence selectedText = titleView.getText().subSequence(min, max);

                        // The copied clip is also kept in the clipData field.
                        clipData = ClipData.newPlainText("text", selectedText);
                        clipboard.setPrimaryClip(clipData);

                        Toast.makeText(getActivity().getApplicationContext(), "Text Copied",
                                Toast.LENGTH_SHORT).show();
                        // Copy closes the action mode; paste leaves it open.
                        mode.finish();
                        result = true;
                    }
                    break;
                case android.R.id.paste:
                    String pasteData = clipboardText();
                    // An empty clipboard or a non-plain-text clip gives "", and then nothing is
                    // pasted.
                    if (!pasteData.equals("")) {
                        if (titleView.isFocused()) {
                            int start = titleView.getSelectionStart();
                            int end = titleView.getSelectionEnd();

                            start = Math.max(start, 0);
                            end = Math.max(end, 0);
                            // The ordered, clamped selection is replaced with the whole pasted
                            // text. An empty selection inserts at the cursor.
                            titleView
                                    .getText()
                                    .replace(Math.min(start, end),
                                            Math.max(start, end),
                                            pasteData, 0,
                                            pasteData.length());

                            result = true;
                        }
                    }
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

    /**
     * Holds the most recent clip copied from the title field.
     */
    private ClipData clipData;
    /**
     * Returns the text of the clip's first item only when the clip is plain text, and ""
     * otherwise.
     */
    private String clipboardText() {
        String pasteData = "";
        if (clipboard.hasPrimaryClip()) {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && description != null
                    && description.hasMimeType("text/plain")) {
                pasteData = String.valueOf(clip.getItemAt(0)
                        .getText());
            }
        }
        return pasteData;
    }

    private String currentUserId() {
        // Returns "" when no user id is stored. canReassign checks for an empty owner before
        // comparing with this value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getString("preference_userid", "");
    }

    public void setTaskUriAndBind(Uri uri) {
        // loadTask throws when the row cannot be read, and on success it also refreshes the
        // subtask and menu flags before the bind.
        this.taskUri = uri;
        bindTask(loadTask());
    }

    public boolean isPendingLoad() {
        // Only stored and returned by this fragment. Callers decide what a pending load means.
        return pendingLoad;
    }

    public void setPendingLoad(boolean pendingLoad) {
        this.pendingLoad = pendingLoad;
    }

    public void setCopySource(Uri uri) {
        // getCopySourceId reads this row's own id, which becomes a new subtask's parent or the
        // clone's copy source id.
        copySourceUri = uri;
    }

    private Uri copySourceUri;

    /**
     * Found in onCreateView and replaced by reinflateIn on large screens whenever a note is set or
     * a task bound.
     */
    private NoteWebView webView;

}
