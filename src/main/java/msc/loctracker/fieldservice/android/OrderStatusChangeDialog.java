/*
 * Builds a list dialog of task actions from two fragment arguments: "taskId", which is looked up
 * through TaskManager, and "choices", an array of TaskContextMenuItem names. Each choice is shown
 * with a label and a left-side icon. When the user picks a row, choices that need no confirmation
 * go straight to the StatusChoiceListener. Any other choice opens a second alert, and only its OK
 * button notifies the listener. Labels and confirmation texts come from string resources, except
 * TASK_ACTION_TAGS_CONTROL, whose texts come from translation keys built from the state of the
 * task's first tag.
 */
package msc.loctracker.fieldservice.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.PlannedTaskTagAction;
import msc.loctracker.config.TaskContextMenu.TaskContextMenuItem;
import msc.loctracker.fieldservice.orders.TaskManager;

public class OrderStatusChangeDialog extends DialogFragment {

	/**
	 * Gets the final chosen item, either directly or after the user confirms it in the second
	 * alert.
	 */
	interface StatusChoiceListener {
		public void onStatusChosen(TaskContextMenuItem choice);
	}
	
	/**
	 * Row model for the adapter. ArrayAdapter shows toString, which is the label, in text1, and
	 * iconResId is drawn left of the text.
	 */
	public static class ChoiceItem {
	    public final String label;
	    public final int iconResId;

	    /**
	     * The Integer is unboxed into the int field, so a null icon id would throw a
	     * NullPointerException here.
	     */
	    public ChoiceItem(final String label, final Integer iconResId) {
	        this.label = label;
	        this.iconResId = iconResId;
	    }

	    @Override
	    public String toString() {
	        return label;
	    }
	}
	
	private static final String TAG;
	/**
	 * Read at click time; while it is null, choices are dropped without any notice.
	 */
	private StatusChoiceListener listener;
	/**
	 * Set from the taskId argument in onCreateDialog and used only for the tag-driven label and
	 * message; the helpers below accept null here.
	 */
	private DetailedTripTask task;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retaining the instance keeps the listener and task fields across configuration changes
		// such as rotation.
		this.setRetainInstance(true);
		
		final List<TaskContextMenuItem> choiceList = new ArrayList<TaskContextMenuItem>();
		if (getArguments() != null) {
			// -1 is the fallback when the argument is absent.
			long taskId = getArguments().getLong("taskId", -1L);
			this.task = TaskManager.getInstance().getTaskById(taskId);
			String[] taskStatusChoices = getArguments().getStringArray("choices");
			if (taskStatusChoices != null) {
				for (String choice : taskStatusChoices) {
					// Names that fromName does not resolve are skipped, so the list keeps only
					// known items, in argument order and with any duplicates.
					TaskContextMenuItem item = TaskContextMenuItem.fromName(choice);
					if (item != null) {
						choiceList.add(item);
					}
				}
			}
		}

		// With no usable choice, the method returns null instead of a dialog.
		if (choiceList.isEmpty()) {
			return null;
		}

		// items is built from choiceList in the same order, so the adapter position and the click
		// index `which` both address the same entry in either list.
		final ChoiceItem[] items = buildChoices(choiceList, task);
		final ArrayAdapter<ChoiceItem> itemsAdapter = new ArrayAdapter<ChoiceItem>(
				getActivity().getApplicationContext(), android.R.layout.select_dialog_item,
				android.R.id.text1, items) {
			// The suppression covers Resources.getColor(int), which is deprecated on newer API
			// levels.
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = ((TextView) v.findViewById(android.R.id.text1));
				tv.setTextColor(getResources().getColor(R.color.text_black));
				// Put the image on the TextView
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].iconResId, 0, 0, 0);
				// Add margin between image and text (support various screen
				// densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				// Worked example: at a density of 1.5, 5*1.5+0.5 = 8.0 gives 8 px; the +0.5 rounds
				// to the nearest pixel before the int cast truncates.
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};

		AlertDialog d = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(
						getString(R.string.orders_change_status_title))
				.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {

						// The do/while(false) runs once; choices with no confirmation leave
						// through the early return, and all others fall through to the
						// confirmation alert.
						final boolean doNotAdd = !requiresConfirmation(choiceList.get(which));
						do {
							if (doNotAdd) {
								if (OrderStatusChangeDialog.this.listener != null) {
									OrderStatusChangeDialog.this.listener
											.onStatusChosen(choiceList.get(which));
								}
								return;
							}

								final TaskContextMenuItem chosenChoice = choiceList.get(which);
								FragmentManager fragmentManager = getFragmentManager();
								// The confirmation is built only when no fragment is registered
								// under this tag.
								Fragment existingCali = fragmentManager
										.findFragmentByTag("OrderTaskStateChangeDialog_conf");
								if (existingCali == null) {
									// The message can be null for items without a case in
									// getConfirmationMessage. The cancel button has no listener,
									// so it only closes the alert.
									AlertDialog confirmAlert = new AlertDialog.Builder(
											new ContextThemeWrapper(getActivity(),
													android.R.style.Theme_Holo_Light_Dialog))
											.setMessage(
													getConfirmationMessage(chosenChoice, task))
											.setPositiveButton(
													R.string.order_update_conf_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int whichButton) {
															// The listener is read again when OK is pressed, not
															// when the alert is built.
															if (OrderStatusChangeDialog.this.listener != null) {
																OrderStatusChangeDialog.this.listener
																		.onStatusChosen(chosenChoice);
															}
														}
													}

											)
											.setNegativeButton(R.string.order_update_conf_cancel,
													null).create();
									confirmAlert.show();
								}
						} while (false);
					}
				}).create();
		return d;
	}

	/**
	 * Must be called by the host before the user picks, or choices reach no one.
	 */
	public void setListener(StatusChoiceListener listener) {
		this.listener = listener;
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Exactly seven navigation and view items skip confirmation. Every other constant, such as
	 * MARK_AS_PENDING or TASK_ACTION_TAGS_CONTROL, needs confirmation.
	 */
	private boolean requiresConfirmation(TaskContextMenuItem choice) {
		if (choice == TaskContextMenuItem.GET_DRIVE_DIRECTIONS
			|| choice == TaskContextMenuItem.SHOW_ON_MAP
			|| choice == TaskContextMenuItem.SHOW_PLANNED_ROUTE_ON_MAP
			|| choice == TaskContextMenuItem.SCANN_DOCUMENTS
			|| choice == TaskContextMenuItem.REGISTER_EXPENSES
			|| choice == TaskContextMenuItem.SHOW_TASK_IN_DETAIL
			|| choice == TaskContextMenuItem.ADD_NOTES) {
			
			return false;
		}
		return true;
		
	}

	static {
		TAG = "msc.loctracker.fieldservice.android.f";
	}

	/**
	 * Resolves the question text through ApplicationContextHandler's string resources;
	 * TASK_ACTION_TAGS_CONTROL delegates to the tag helper, and items without text return null.
	 */
	private static String getConfirmationMessage(TaskContextMenuItem choice, DetailedTripTask task) {
		String result = null;
		switch (choice) {
		case MARK_AS_IN_PROGRESS_NOW:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_in_progress_now_question);
			break;
		case MARK_AS_PENDING:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_pending_question);
			break;
		case MARK_AS_PROBLEM:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_problem_question);
			break;
		case MARK_AS_NOT_PROBLEM:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_problem_no_question);
			break;
		case MARK_AS_REJECTED:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_rejected_question);
			break;
		case MARK_AS_VISITED_QUICK:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_quick_visit);
			break;
		case GET_DRIVE_DIRECTIONS:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_navigate_conf);
			break;
		case SHOW_ON_MAP:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_show_on_map_conf);
			break;
		case TASK_ACTION_TAGS_CONTROL:
			result = getTripActionConfirmMessage(task);
			break;
			
		// These items have no message, and the method returns null for them.
		case SHOW_PLANNED_ROUTE_ON_MAP:
			break;
		case SCANN_DOCUMENTS:
			break;
		case REGISTER_EXPENSES:
			break;
		case SHOW_TASK_IN_DETAIL:
			break;
		case ADD_NOTES:
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Makes one ChoiceItem per entry, keeping the order so that positions stay aligned with
	 * choiceList.
	 */
	private static ChoiceItem[] buildChoices(List<TaskContextMenuItem> items, DetailedTripTask task) {
		List<ChoiceItem> result = new ArrayList<ChoiceItem>();
		for (TaskContextMenuItem item : items) {
			result.add(new ChoiceItem(getChoiceLabel(item, task), getChoiceIcon(item)));
		}
		return result.toArray(new ChoiceItem[0]);
	}
	
	/**
	 * Maps each constant to its visible label. For TASK_ACTION_TAGS_CONTROL, the label is null
	 * when the task has no timed first tag or when every phase of that tag is done. Unmatched
	 * constants also give null.
	 */
	private static String getChoiceLabel(TaskContextMenuItem choice, DetailedTripTask task) {
		String result = null;
		switch (choice) {
		case MARK_AS_IN_PROGRESS_NOW:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_in_progress_now);
			break;
		case MARK_AS_PENDING:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_pending);
			break;
		case MARK_AS_PROBLEM:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_problem);
			break;
		case MARK_AS_NOT_PROBLEM:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_problem_no);
			break;
		case MARK_AS_REJECTED:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_rejected);
			break;
		case MARK_AS_VISITED_QUICK:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_quick_v);
			break;
		case GET_DRIVE_DIRECTIONS:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_navigate);
			break;
		case SHOW_ON_MAP:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_show_on_map);
			break;
		case SHOW_PLANNED_ROUTE_ON_MAP:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_change_status_load_drive_directions);
			break;
		case TASK_ACTION_TAGS_CONTROL:
			result = getTripActionLabel(task);
			break;
		case SCANN_DOCUMENTS:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_action_scan);
			break;
		case REGISTER_EXPENSES:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.expenses_create_new);
			break;
		case SHOW_TASK_IN_DETAIL:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_action_register_task_in_detail);
			break;
		case ADD_NOTES:
			result = ApplicationContextHandler.getInstance().getString(
					R.string.orders_action_notes);
			break;

		default:
			break;
		}
		return result;
	}
	
	private static int getChoiceIcon(TaskContextMenuItem choice) {
		// icons are picked by the position of the constant in TaskContextMenuItem
		switch (choice.ordinal()) {
		// Moving or inserting constants in TaskContextMenuItem shifts these positions and changes
		// which icon each item gets. Unmapped positions return 0, which
		// setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
		case 0:
		case 7:
			return R.drawable.ic_check_black_24dp;
		case 8:
			return R.drawable.ic_access_time_black_24dp;
		case 9:
			return R.drawable.ic_short_text_black_24dp;
		case 10:
			return R.drawable.ic_add_page;
		case 11:
			return R.drawable.ic_local_gas_station_black_24dp;
		case 12:
			return R.drawable.ic_more_horiz_black_24dp;
		case 13:
		case 15:
			return R.drawable.ic_navigation_black_24dp;
		case 14:
			return R.drawable.ic_action_location_found;
		default:
			return 0;
		}
	}
	
	/**
	 * Uses only the first tag, and only if it has time tags. The phase is the first null among
	 * arrived, action start and action end. Example: arrived set and start null gives the key
	 * "trip_task_action_start_click_" plus the tag name. All three set gives null.
	 */
	private static String getTripActionLabel(DetailedTripTask task) {
		if (task != null && !task.getTags().isEmpty()) {
			final PlannedTaskTagAction tag = task.getTags().get(0);
			if (tag != null && tag.isWithTimeTags()) {
				String lang = ApplicationContextHandler.getInstance().getLanguage();
				if (tag.getArrivedTimestamp() == null) {
					return ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_arrive_click_" + tag.getTag());
				} else if (tag.getActionStart() == null) {
					return ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_start_click_" + tag.getTag());
				} else if (tag.getActionEnd() == null) {
					return ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_end_click_" + tag.getTag());
				}
			}
		}
		return null;
	}
	
	/**
	 * Mirrors getTripActionLabel with "_confirm_" keys, so for the same tag state the label and
	 * the question name the same phase.
	 */
	private static String getTripActionConfirmMessage(DetailedTripTask task) {
		if (task != null && !task.getTags().isEmpty()) {
			final PlannedTaskTagAction tag = task.getTags().get(0);
			if (tag != null && tag.isWithTimeTags()) {
				String lang = ApplicationContextHandler.getInstance().getLanguage();
				if (tag.getArrivedTimestamp() == null) {
					return ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_arrive_confirm_" + tag.getTag());
				} else if (tag.getActionStart() == null) {
					return ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_start_confirm_" + tag.getTag());
				} else if (tag.getActionEnd() == null) {
					return ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_end_confirm_" + tag.getTag());
				}
			}
		}
		return null;
	}
}
