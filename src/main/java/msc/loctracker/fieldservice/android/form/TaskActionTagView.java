/*
 * Builds a vertical Android panel for one planned task tag action: a header row with the
 * translated tag name and description and, when the model has time tags, three rows for arrival,
 * action start and action end. Each row shows either a formatted time with a remove button or a
 * button that stamps the current server time. The constructor copies the passed action into its
 * own model. Every set click and confirmed removal edits that model, redraws all three rows
 * through updateTagRow and hands the model to the subclass through onModelChanged. The set buttons
 * for start and end appear only once the previous time exists, and removing an earlier time also
 * clears the later ones.
 */
package msc.loctracker.fieldservice.android.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.PlannedTaskTagAction;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.TaskInDetailActivity;
import msc.loctracker.fieldservice.orders.OrderItemViews;

/**
 * Subclasses implement onModelChanged to receive each edit; the view itself keeps no reference to
 * the action object it was built from.
 */
public abstract class TaskActionTagView extends LinearLayout {
	/**
	 * Source of every label and hint text; the constructor looks each one up with a key that ends
	 * in the tag.
	 */
	private ServiceConfig strings;
	/**
	 * The view's own model, created here so that button edits land on this instance rather than on
	 * the caller's object; getTagActionModel and onModelChanged both expose this same instance.
	 */
	private PlannedTaskTagAction tagActionModel = new PlannedTaskTagAction();


	public TaskActionTagView(PlannedTaskTagAction tagAction,
			final Activity activity, ServiceConfig strings,
			String contextForTranslation, DetailedTripTask detTask) {

		super(activity);

		// The six fields are copied one by one into the fresh model; any field not set here keeps
		// the new instance's default.
		this.tagActionModel.setTagType(tagAction.getTagType());
		this.tagActionModel.setTag(tagAction.getTag());
		this.tagActionModel.setActionStart(tagAction.getActionStart());
		this.tagActionModel.setActionEnd(tagAction.getActionEnd());
		this.tagActionModel.setArrivedTimestamp(tagAction.getArrivedTimestamp());
		this.tagActionModel.setLeftTimestamp(tagAction.getLeftTimestamp());


		this.strings=strings;

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams layoutParmsNoMargins = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParmsNoMargins.setMargins(0, 0, 0, 0);

		LinearLayout.LayoutParams layoutParmsDefault = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParmsDefault.setMargins(0, 0, 0, 0);

		LinearLayout.LayoutParams layoutParmsButton = new LinearLayout.LayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutParmsButton.setMargins(0, 0, 0, 0);

		// Tag name
		LinearLayout tagRow=new LinearLayout(activity);
		tagRow.setOrientation(LinearLayout.HORIZONTAL);
		tagRow.setLayoutParams(layoutParmsDefault);
		addView(tagRow);
		TextView tagText=	new TextView(activity);
		String tagDescText = "";
		// The key is a fixed prefix with the tag appended, so tag A looks up
		// trip_task_action_name_tag_name_A. If no translation comes back, the header stays empty
		// and the description is skipped too.
		String tagDescName = strings.translate(contextForTranslation, "trip_task_action_name_tag_name_"+tagActionModel.getTag());
		if(tagDescName!= null) {
			tagDescText += "<b>"+ tagDescName+"</b>";
			String tagDesc = OrderItemViews.describeTaskAction(tagAction, detTask);

			if(tagDesc != null) {
				tagDescText += ": " + tagDesc;
			}
		}
		// The name is wrapped in <b> and parsed by Html.fromHtml, so it renders bold before the
		// colon and the description.
		tagText.setText(Html.fromHtml(tagDescText));
		tagText.setTextAppearance(activity, R.style.WizardFormLabel);
		// Padding values are in pixels: 16 above the header and 32 to its right.
		tagText.setPadding(0, 16, 32, 0);
		tagRow.addView(tagText);
		// Without time tags the view ends here with only the header row; none of the buttons or
		// listeners below are created.
		if(!tagActionModel.isWithTimeTags()) return;

		//Arrive row
		LinearLayout firstRow=new LinearLayout(activity);
		firstRow.setOrientation(LinearLayout.HORIZONTAL);
		firstRow.setLayoutParams(layoutParmsDefault);
		addView(firstRow);
		TextView arriveLabel=	new TextView(activity);
		arriveLabel.setText(strings.translate(contextForTranslation, "trip_task_action_arrive_"+tagActionModel.getTag())+ ":");
		arriveLabel.setTextAppearance(activity, R.style.WizardFormLabel);
		arriveLabel.setPadding(0, 0, 32, 0);
		firstRow.addView(arriveLabel);


		final TextView arriveText=	new TextView(activity);
		arriveText.setTextAppearance(activity, R.style.WizardFormLabel);


		// Inflated without a parent, so its layout params are set in code on the following lines.
		final Button clickArriveButton=(Button)LayoutInflater.from(activity).inflate(R.layout.custom_button_with_borders, null);
		String arriveHint= strings.translate(contextForTranslation, "trip_task_action_arrive_click_"+tagActionModel.getTag());
		// A missing hint gives the button an empty label instead of null.
		clickArriveButton.setText( new SpannableString(arriveHint != null? arriveHint:""));
		clickArriveButton.setLayoutParams(layoutParmsButton);




		final Button removeArriveButton=(Button)LayoutInflater.from(activity).inflate(R.layout.custom_button, null);
		removeArriveButton.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The remove icon is loaded separately for each row and sized to 60 by 60 pixels;
		// setCompoundDrawables draws a drawable only after its bounds have been set.
		Drawable myIcon = activity.getResources().getDrawable( R.drawable.ic_action_remove );
		myIcon.setBounds(0,0,60,60);
		removeArriveButton.setCompoundDrawables(myIcon, null, null, null);
		removeArriveButton.setLayoutParams(layoutParmsButton);




		// The row order is label, time, remove, set; updateTagRow only toggles the visibility of
		// the last three and never adds or removes views.
		firstRow.addView(arriveText);
		firstRow.addView(removeArriveButton);
		firstRow.addView(clickArriveButton);


		// Start action row
		LinearLayout startRow=new LinearLayout(activity);
		startRow.setOrientation(LinearLayout.HORIZONTAL);
		startRow.setLayoutParams(layoutParmsDefault);
		addView(startRow);

		TextView startLabel=	new TextView(activity);

		startLabel.setText(strings.translate(contextForTranslation, "trip_task_action_start_"+tagActionModel.getTag())+ ":");
		startLabel.setTextAppearance(activity, R.style.WizardFormLabel);
		startLabel.setPadding(0, 0, 32, 0);
		startRow.addView(startLabel);
		final TextView startText=	new TextView(activity);
		startText.setTextAppearance(activity, R.style.WizardFormLabel);




		final Button clickStartButton=(Button)LayoutInflater.from(activity).inflate(R.layout.custom_button_with_borders, null);
		String startHint= strings.translate(contextForTranslation, "trip_task_action_start_click_"+tagActionModel.getTag());
		clickStartButton.setText( new SpannableString(startHint != null? startHint:""));
		clickStartButton.setLayoutParams(layoutParmsButton);


		final Button removeStartActionButton=(Button)LayoutInflater.from(activity).inflate(R.layout.custom_button, null);
		removeStartActionButton.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Drawable myIcon2 = activity.getResources().getDrawable( R.drawable.ic_action_remove );
		myIcon2.setBounds(0,0,60,60);
		removeStartActionButton.setCompoundDrawables(myIcon2, null, null, null);
		removeStartActionButton.setLayoutParams(layoutParmsButton);


		startRow.addView(startText);
		startRow.addView(removeStartActionButton);
		startRow.addView(clickStartButton);

		//End row
		LinearLayout secondRow=new LinearLayout(activity);
		secondRow.setOrientation(LinearLayout.HORIZONTAL);
		secondRow.setLayoutParams(layoutParmsDefault);
		addView(secondRow);
		TextView leftLabel=	new TextView(activity);
		leftLabel.setText(strings.translate(contextForTranslation, "trip_task_action_end_"+tagActionModel.getTag())+ ":");
		leftLabel.setTextAppearance(activity, R.style.WizardFormLabel);
		leftLabel.setPadding(0, 0, 32, 0);
		secondRow.addView(leftLabel);
		final TextView leftText=	new TextView(activity);
		leftText.setTextAppearance(activity, R.style.WizardFormLabel);




		final Button clickLeftButton=(Button)LayoutInflater.from(activity).inflate(R.layout.custom_button_with_borders, null);
		String leftHint= strings.translate(contextForTranslation, "trip_task_action_end_click_"+tagActionModel.getTag());
		clickLeftButton.setText( new SpannableString(leftHint != null? leftHint:""));
		clickLeftButton.setLayoutParams(layoutParmsButton);



		final Button removeEndActionButton=(Button)LayoutInflater.from(activity).inflate(R.layout.custom_button, null);
		removeEndActionButton.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Drawable myIcon3 = activity.getResources().getDrawable( R.drawable.ic_action_remove );
		myIcon3.setBounds(0,0,60,60);
		removeEndActionButton.setCompoundDrawables(myIcon3, null, null, null);
		clickLeftButton.setLayoutParams(layoutParmsButton);

		secondRow.addView(leftText);
		secondRow.addView(removeEndActionButton);
		secondRow.addView(clickLeftButton);



		// Removing the arrival asks for confirmation first, then clears arrival, start and end
		// together, so no later time is left without an earlier one.
		removeArriveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(activity.getString(R.string.task_detail_remove_tag_title))
				.setMessage(activity.getString(R.string.task_detail_remove_tag_text))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						tagActionModel.setArrivedTimestamp(null);
						tagActionModel.setActionStart(null);
						tagActionModel.setActionEnd(null);
						// All three rows are redrawn because one edit can change the value and the
						// enabled state of the rows after it. For example, clearing arrival hides
						// the start set button, because the start row is enabled only while
						// arrival is non-null.
						updateTagRow(removeArriveButton, clickArriveButton, arriveText, tagActionModel.getArrivedTimestamp(),  true, false);
						updateTagRow(removeStartActionButton, clickStartButton, startText, tagActionModel.getActionStart(), tagActionModel.getArrivedTimestamp() != null, false);
						updateTagRow(removeEndActionButton, clickLeftButton, leftText, tagActionModel.getActionEnd(), tagActionModel.getActionStart() != null, true);
						TaskInDetailActivity.trackEvent("removeActionArriveTag", 1);
						// The subclass receives the same model instance the view keeps editing.
						onModelChanged(tagActionModel);

					}})
					.setNegativeButton(android.R.string.no, null).show();


			}
		});

		// Removing the start keeps the arrival but clears start and end.
		removeStartActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(activity.getString(R.string.task_detail_remove_tag_title))
				.setMessage(activity.getString(R.string.task_detail_remove_tag_text))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						tagActionModel.setActionStart(null);
						tagActionModel.setActionEnd(null);
						updateTagRow(removeArriveButton, clickArriveButton, arriveText, tagActionModel.getArrivedTimestamp(),  true, false);
						updateTagRow(removeStartActionButton, clickStartButton, startText, tagActionModel.getActionStart(), tagActionModel.getArrivedTimestamp() != null, false);
						updateTagRow(removeEndActionButton, clickLeftButton, leftText, tagActionModel.getActionEnd(), tagActionModel.getActionStart() != null, true);
						TaskInDetailActivity.trackEvent("removeActionStartTag", 1);

						onModelChanged(tagActionModel);

					}})
					.setNegativeButton(android.R.string.no, null).show();


			}
		});

		// Removing the end clears only the end time; arrival and start stay.
		removeEndActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(activity.getString(R.string.task_detail_remove_tag_title))
				.setMessage(activity.getString(R.string.task_detail_remove_tag_text))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						tagActionModel.setActionEnd(null);
						updateTagRow(removeArriveButton, clickArriveButton, arriveText, tagActionModel.getArrivedTimestamp(),  true, false);
						updateTagRow(removeStartActionButton, clickStartButton, startText, tagActionModel.getActionStart(), tagActionModel.getArrivedTimestamp() != null, false);
						updateTagRow(removeEndActionButton, clickLeftButton, leftText, tagActionModel.getActionEnd(), tagActionModel.getActionStart() != null, true);
						TaskInDetailActivity.trackEvent("removeActionEndTag", 1);

						onModelChanged(tagActionModel);

					}})
					.setNegativeButton(android.R.string.no, null).show();


			}
		});

		// Stamps the arrival with ApplicationContextHandler.getServerTime(). The button can only
		// be pressed while arrival is empty, because updateTagRow hides it once a time is present.
		clickArriveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tagActionModel.setArrivedTimestamp(ApplicationContextHandler.getServerTime());
				updateTagRow(removeArriveButton, clickArriveButton, arriveText, tagActionModel.getArrivedTimestamp(),  true, false);
				updateTagRow(removeStartActionButton, clickStartButton, startText, tagActionModel.getActionStart(), tagActionModel.getArrivedTimestamp() != null, false);
				updateTagRow(removeEndActionButton, clickLeftButton, leftText, tagActionModel.getActionEnd(), tagActionModel.getActionStart() != null, true);
				TaskInDetailActivity.trackEvent("setActionArriveTag", 1);
				onModelChanged(tagActionModel);

			}});

		clickStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tagActionModel.setActionStart(ApplicationContextHandler.getServerTime());
				updateTagRow(removeArriveButton, clickArriveButton, arriveText, tagActionModel.getArrivedTimestamp(),  true, false);
				updateTagRow(removeStartActionButton, clickStartButton, startText, tagActionModel.getActionStart(), tagActionModel.getArrivedTimestamp() != null, false);
				updateTagRow(removeEndActionButton, clickLeftButton, leftText, tagActionModel.getActionEnd(), tagActionModel.getActionStart() != null, true);
				TaskInDetailActivity.trackEvent("setActionStartTag", 1);
				onModelChanged(tagActionModel);

			}});

		// Setting the end also makes the end row show the time elapsed since the start.
		clickLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tagActionModel.setActionEnd(ApplicationContextHandler.getServerTime());
				updateTagRow(removeArriveButton, clickArriveButton, arriveText, tagActionModel.getArrivedTimestamp(),  true, false);
				updateTagRow(removeStartActionButton, clickStartButton, startText, tagActionModel.getActionStart(), tagActionModel.getArrivedTimestamp() != null, false);
				updateTagRow(removeEndActionButton, clickLeftButton, leftText, tagActionModel.getActionEnd(), tagActionModel.getActionStart() != null, true);
				TaskInDetailActivity.trackEvent("setActionEndTag", 1);
				onModelChanged(tagActionModel);

			}});
		// Initial draw from the copied timestamps. Arrival is always enabled, start only when an
		// arrival exists and end only when a start exists. Only the end row passes hideFilled as
		// true to get the duration line.
		updateTagRow(removeArriveButton, clickArriveButton, arriveText, tagActionModel.getArrivedTimestamp(),  true, false);
		updateTagRow(removeStartActionButton, clickStartButton, startText, tagActionModel.getActionStart(), tagActionModel.getArrivedTimestamp() != null, false);
		updateTagRow(removeEndActionButton, clickLeftButton, leftText, tagActionModel.getActionEnd(), tagActionModel.getActionStart() != null, true);
	}

	/**
	 * Called after every set or confirmed removal, once the rows are redrawn and the event has
	 * been tracked.
	 */
	public abstract void onModelChanged(PlannedTaskTagAction mod);
	/**
	 * Redraws one row from its timestamp. The enabled flag matters only when the timestamp is
	 * null, where it decides whether the set button is offered. hideFilled, passed only for the
	 * end row, appends the start-to-end duration when both times exist.
	 */
	private void updateTagRow( Button removeButton, Button clickButton,	TextView actionText, Long timestamp, boolean enabled, boolean hideFilled) {



		// Built on each call from the app's full date-time pattern and locale.
		DateFormat format = new SimpleDateFormat(
				ApplicationContextHandler.getInstance().getDateFormat()
				.getFullDateTimePattern(), ApplicationContextHandler.getInstance().getAppLocale() );

		if(timestamp != null) {
			actionText.setVisibility(TextView.VISIBLE);
			removeButton.setVisibility(Button.VISIBLE);

			// INVISIBLE rather than GONE keeps the set button's space, so the row does not reflow
			// when a time is filled in.
			clickButton.setVisibility(Button.INVISIBLE);

			actionText.setTextColor(actionText.getResources().getColor(R.color.text_black));

			actionText.setTypeface(null, Typeface.BOLD); // uses BOLD face

			String durationStr = format.format(new Date(timestamp));
			// the end row also shows the time between action start and end
			if(hideFilled && tagActionModel.getActionEnd() != null && tagActionModel.getActionStart() != null) {
				// A negative span, with the end before the start, is shown as zero. Example: a
				// start of 1,000,000 and an end of 6,400,000 give 5,400,000 ms, which
				// formatDuration prints as 1 with the hour unit and 30 with the minute unit.
				Long duration = 0L;
				if( tagActionModel.getActionEnd() > tagActionModel.getActionStart()) {
					duration = tagActionModel.getActionEnd() - tagActionModel.getActionStart();
				}
				// The <br/> puts the duration on its own line once Html.fromHtml parses the text.
				durationStr+= " <br/> (" + getContext().getString(R.string.task_detail_duration) + " " + formatDuration(duration) + ")";
			}
			actionText.setText(Html.fromHtml(durationStr));

		} else {
			actionText.setVisibility(TextView.VISIBLE);
			// With no time stored, the remove button is taken out of the layout entirely.
			removeButton.setVisibility(Button.GONE);

			// A disabled set button becomes INVISIBLE and holds its place, so the rows stay
			// aligned while earlier times are missing.
			if(enabled) {
				clickButton.setVisibility(Button.VISIBLE);
			} else
				clickButton.setVisibility(Button.INVISIBLE);


			actionText.setTextColor(actionText.getResources().getColor(R.color.text_light));

			actionText.setTypeface(null, Typeface.ITALIC); // uses ITALIC face
			// The time text stays visible but empty, so the row keeps its slot between the label
			// and the buttons.
			actionText.setText("");
		}


	}

	/**
	 * Converts milliseconds to whole minutes with integer division, dropping seconds toward zero,
	 * and appends localized unit strings from resources. Under an hour it prints two-digit
	 * minutes, so 300,000 ms gives 05 plus the minute unit. From 60 minutes on it prints hours,
	 * the hour unit, two spaces and two-digit minutes, so 5,400,000 ms gives 1, the hour unit,
	 * then 30 and the minute unit.
	 */
	public static String formatDuration(long millis) {

		long durationTotalMin = (millis / 1000)/60;

		// The sign is handled apart: the absolute minutes are formatted, and a minus is prefixed
		// when the total was negative. For example, -150,000 ms becomes -2 minutes and prints -02
		// plus the unit, while -30,000 ms truncates to 0 and gets no minus.
		long duration = Math.abs(durationTotalMin); // just abs value

		if((duration / 60) == 0 )
			return (durationTotalMin < 0 ? "-":"") + String.format("%02d"+  ApplicationContextHandler.getInstance().getString(R.string.measure_min), duration % 60);
		else
			return (durationTotalMin < 0 ? "-":"") + String.format("%d"+  ApplicationContextHandler.getInstance().getString(R.string.measure_h) + "  %02d"+  ApplicationContextHandler.getInstance().getString(R.string.measure_min), (duration / 60), (duration % 60));

	}

	/**
	 * Returns the live model, which later clicks keep changing.
	 */
	public PlannedTaskTagAction getTagActionModel() {
		return this.tagActionModel;
	}
}
