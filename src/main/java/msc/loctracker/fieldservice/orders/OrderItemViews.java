/*
 * Static helpers fill one task-list row from a trip task, build the context-menu items for a task,
 * stamp a task's tag times and map statuses to colour resources. bindOrderItem is the main entry
 * point. It branches on whether the task is a RouteStop (an order-based row with stop tags,
 * template attributes and order-status colour) or a plain task (tag action text, schedule, notes,
 * logist files and task-status colour). It calls describeTaskAction, countTaskAttachments and the
 * two colour mappers. Each context-menu builder puts null in slots that do not apply and passes
 * its array through the context menu's filterAllowed.
 */
package msc.loctracker.fieldservice.orders;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import msc.loctracker.config.DeliveryStop;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.DocumentFile;
import msc.loctracker.config.OrderStatus;
import msc.loctracker.config.ParcelLoadAction;
import msc.loctracker.config.ParcelUnloadAction;
import msc.loctracker.config.PlannedTaskTagAction;
import msc.loctracker.config.RefuelAction;
import msc.loctracker.config.RouteStop;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.config.TaskContextMenu;
import msc.loctracker.config.TaskDocument;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.config.TaskStatus2;
import msc.loctracker.config.TruckRestrictions;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.MessagesFragment;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.TaskInDetailActivity;
import msc.loctracker.fieldservice.android.form.OrderPointPanel;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.MeasurementUnitFormatter;
import msc.loctracker.fieldservice.android.utils.UnitConverter;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.json.Attribute;
import msc.loctracker.model.ReportType;
import msc.loctracker.preferences.MeasurementUnitPreference;

public class OrderItemViews
{
  private final static String TAG = "msc.loctracker.fieldservice.orders.e";

  /**
   * Fills the views found by id inside item. Views that only some layouts have (the more button,
   * the attachments shortcut, date and time) are null-checked; the other views are expected to
   * exist. A RouteStop fills the order-based fields and any other task fills the plain-task
   * fields.
   */
  public static void bindOrderItem(View item, final DetailedTripTask task, ServiceConfig config, final Activity activity)
  {
    final RouteStop routeStop = task instanceof RouteStop ? (RouteStop)task : null;

    TextView orderNumber = (TextView)item.findViewById(R.id.order_item_number);
    if (routeStop != null)
      orderNumber.setText(routeStop.getOrder().getNumber());

    // hide 'more' button
    Button more = (Button)item.findViewById(R.id.task_item_more);
    if (more != null)
        more.setVisibility(View.GONE);

    // add driver attachments icon button
    if (ApplicationContextHandler.getInstance().getTaskAttachmentsConfig() != null)
    {
      Button attachmentsShortcut = (Button) item.findViewById(R.id.task_item_driver_attachments);
      if (attachmentsShortcut != null)
      {
        // The shortcut appears only when a task-attachments config exists, and shows the count of
        // driver attachment files.
        int attForCount = countTaskAttachments(task);
        attachmentsShortcut.setText("" + attForCount);
        attachmentsShortcut.setVisibility(View.VISIBLE);
        // Kept non-focusable so the button inside a list row does not take focus from the row and
        // block row clicks.
        attachmentsShortcut.setFocusable(false);
        // An alpha of 0.8 for one or more files and 0.3 for none dims the button without hiding
        // it, so it still opens the detail screen.
        attachmentsShortcut.setAlpha(attForCount > 0 ? (float) 0.8 : (float) 0.3);
        attachmentsShortcut.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.TASK, "TaskAttachmentsShortcutClick", "taskSynchId=" + task.getSynchId() + " taskLocation=" + task.getFullAddress());
            Intent i = new Intent(activity, TaskInDetailActivity.class);
            // The extras name the task to open and the section of the detail screen to scroll to.
            i.putExtra("task_in_detail_id", task.getSynchId());
            i.putExtra("task_in_detail_scroll_to", "driverAttachments");
            activity.startActivity(i);
          }
        });
      }
    }

    TextView statusTv = (TextView) item.findViewById(R.id.order_item_status);
    // The stop counter shows only for a stop on a multi-stop order; for example, stop 2 of 5 shows
    // the label followed by "2/5". In every other case the view is hidden.
    if (routeStop != null && routeStop.hasMultipleStops())
    {
      statusTv.setText(activity.getString(R.string.orders_taskNo) + " " + routeStop.getStopNumber() + "/" + routeStop.getStopCount());
    }
    else
    {
      statusTv.setVisibility(View.GONE);
    }

    if (routeStop != null)
    {
      final DeliveryStop order = routeStop.getStop();
      // populate actions
      TextView action = (TextView)item.findViewById(R.id.order_item_action);
      // Action labels come from the stop's tags as HTML; with no stop or no labels, the action
      // view is hidden.
      String actionText = order != null ? OrderPointPanel.actionLabels(order.getTags(), activity) : "";
      if (!actionText.isEmpty()) {
        action.setText(Html.fromHtml(actionText));
      } else {
        action.setVisibility(View.GONE);
      }

      List<Attribute> attributes = new ArrayList<>();

      // populate client
      if (order != null)
      {
        TextView client = (TextView) item.findViewById(R.id.order_item_client);
        client.setText(task.getFullAddress());
        // Stop parameters are added only when the stop exists, but order parameters are always
        // appended after them.
        attributes.addAll(config.getOrdersTemplate().getShowableStopParams(order));
      }

      // populate comment
      attributes.addAll(config.getOrdersTemplate().getShowableOrderParams(routeStop.getOrder()));
      if (!attributes.isEmpty())
      {
        TextView comment = (TextView)item.findViewById(R.id.order_item_comment);
        StringBuilder sb = new StringBuilder();
        // Each attribute after the first non-empty text starts a new line, so empty values still
        // leave blank lines. For example, data "A", "", "B" traces to "A", then "A\n", then
        // "A\n\nB".
        for (Attribute attr : attributes)
        {
          if (sb.length() > 0) sb.append("\n");
          if (attr.getData() != null && !attr.getData().toString().isEmpty())
            sb.append(attr.getData().toString());
        }
        comment.setText(sb.toString());
      }

      // populate status color
      LinearLayout statusInColor = (LinearLayout)item.findViewById(R.id.order_item_status_in_color);
      boolean problem = order != null && order.hasProblem();
      // A problem stop turns red regardless of status, and a route stop without a stop entry falls
      // back to gray.
      int statusColor = activity.getResources().getColor(order != null ? getNoLogistStatusColor(order.getStatus(), problem) : R.color.status_finished_gray);
      statusInColor.setBackgroundColor(statusColor);
    }
    else
    {
      TextView action = (TextView)item.findViewById(R.id.order_item_action);
      String actionString = "";

      // Only the first tag is used; its translation key is the fixed prefix plus the tag name, and
      // an untranslated tag gives no action text.
      PlannedTaskTagAction tag = task.getFirstTag();
      if (tag != null)
      {
        String actionMessageKey = "trip_task_action_name_" + "tag_name_" + tag.getTag();
        String action_type = config.translate(ApplicationContextHandler.getInstance().getLanguage(), actionMessageKey);
        if (action_type != null)
        {
          // The colour is inserted as the int returned by getColor; the description follows after
          // a colon only when describeTaskAction returns one.
          actionString = "<b><font color=" + ApplicationContextHandler.getInstance().getResources().getColor(R.color.text_black_light) + ">" + action_type + "</font></b>";
          String actionDescription = describeTaskAction(tag, task);
          if (actionDescription != null)
            actionString += ": <b><font color=" + ApplicationContextHandler.getInstance().getResources().getColor(R.color.text_black_light) + ">" + actionDescription + "</font></b>";
        }
      }

      if (!actionString.isEmpty())
      {
        action.setText(Html.fromHtml(actionString));
        action.setVisibility(View.VISIBLE);
      }
      else
      {
        action.setVisibility(View.GONE);
      }

      // populate client
      TextView client = (TextView)item.findViewById(R.id.order_item_client);
      client.setText(task.getFullAddress());

      // populate date&time
      TextView dateAndTime = (TextView)item.findViewById(R.id.order_item_date_and_time);
      if (dateAndTime != null)
      {
        // The view is shown only when a schedule label exists; otherwise its visibility is left
        // unchanged.
        String dateAndTimeFormatted = OrderAttachmentViews.formatScheduleLabel(task);
        if (dateAndTimeFormatted != null)
        {
          dateAndTime.setText(Html.fromHtml(activity.getString(R.string.task_no_logist_date_and_time) + ": <b><font color=" + ApplicationContextHandler.getInstance().getResources().getColor(R.color.text_black_light) + ">" + dateAndTimeFormatted + "</font></b>"));
          dateAndTime.setVisibility(View.VISIBLE);
        }
      }
      // populate driver notes
      TextView driverNotes = (TextView)item.findViewById(R.id.order_item_notes);
      if (task.getDriverComment() != null && !task.getDriverComment().isEmpty())
      {
        driverNotes.setText(activity.getString(R.string.task_no_logist_driver_notes) + ": " + task.getDriverComment());
        driverNotes.setVisibility(View.VISIBLE);
      }
      else
      {
        driverNotes.setVisibility(View.GONE);
      }

      // populate comment
      TextView comment = (TextView)item.findViewById(R.id.order_item_comment);
      if (task.getLogistComment() != null && !task.getLogistComment().isEmpty())
      {
        comment.setText(activity.getString(R.string.task_no_logist_comment1) + ": " + task.getLogistComment());
        comment.setVisibility(View.VISIBLE);
      }
      else
      {
        comment.setVisibility(View.GONE);
      }

      // populate navigation options
      if (task.getStatus() == TaskStatus2.IN_PROGRESS_NOW)
      {
        TextView navigationOptions = (TextView)item.findViewById(R.id.order_item_navigation_options);
        TruckRestrictions sygicOptions = task.getSygicOptions();
        String message = null;
        // A settings message is built only when the task has truck options and the tablet-override
        // flag is set.
        if (sygicOptions != null && task.isSygicOptionsOverrideOnTablet())
        {
          message = SygicNavigator.createImportantSettingsMessage(sygicOptions);
        }
        if (message != null)
        {
          navigationOptions.setText(Html.fromHtml("<font color=" + ApplicationContextHandler.getInstance().getResources().getColor(R.color.text_light) + ">" + activity.getString(R.string.navigation_settings_q_info) + ": </font>" + message));
          navigationOptions.setVisibility(View.VISIBLE);
        }
        else
        {
          navigationOptions.setVisibility(View.GONE);
        }
      }

      LinearLayout fileAttachmentsLayout = (LinearLayout)item.findViewById(R.id.order_item_attachments);
      if (task.hasLogistFiles())
      {
        // Each logist file gets its own vertical container holding a tinted icon that opens the
        // downloaded file.
        for (final DocumentFile documentFile : task.getLogistFiles())
        {
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);

          lp.leftMargin = 0;
          lp.rightMargin = 5;
          lp.topMargin = 5;
          lp.bottomMargin = 5;

          LinearLayout fileLayout = new LinearLayout(activity);
          fileLayout.setOrientation(LinearLayout.VERTICAL);
          fileLayout.setLayoutParams(lp);
          fileAttachmentsLayout.addView(fileLayout);

          String ext = MessagesFragment.getFileExtension(documentFile.getFileId());
          // The first character of the extension is cut before the MIME lookup, which takes a bare
          // extension.
          String mimeGuess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
          Log.i(TAG, "mime guess: " + mimeGuess);

          // This lookup at bind time only decides the icon: the PDF icon needs a download record
          // plus a MIME type containing "pdf".
          final msc.loctracker.fieldservice.download.DownloadItem downloadItem = DownloadItemDao.findDownloadBySourceId(documentFile.getFileId());

          ImageView v = new ImageView(activity);
          v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
          v.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_file_image_black_48dp));
          v.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.background_gray4)));
          fileLayout.addView(v);

          if (downloadItem != null && mimeGuess != null && mimeGuess.contains("pdf"))
          {
            v.setImageResource(R.drawable.ic_picture_as_pdf_black_48dp);
          }

          v.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              // The download is looked up again on click because it may have finished after the
              // row was bound; only a COMPLETE download is opened, otherwise a toast is shown.
              msc.loctracker.fieldservice.download.DownloadItem download = DownloadItemDao.findDownloadBySourceId(documentFile.getFileId());
              if (download == null || download.getStatus() != DownloadStatus.COMPLETE)
              {
                Toast.makeText(activity, activity.getString(R.string.messages_go_file_not_downloaded_toast), Toast.LENGTH_SHORT).show();
              }
              else
              {
                String ext = MessagesFragment.getFileExtension(download.getFullPath());
                String mimeGuess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
                Log.i(TAG, "mime guess: " + mimeGuess);
                File savedFile = new File(download.getFullPath());
                MessagesFragment.openFilePreview(activity, mimeGuess, savedFile, download.getFullPath());
              }
            }
          });
        }
        fileAttachmentsLayout.setVisibility(View.VISIBLE);
      }
      else
      {
        fileAttachmentsLayout.setVisibility(View.GONE);
      }

      // populate status color
      LinearLayout statusInColor = (LinearLayout)item.findViewById(R.id.order_item_status_in_color);
      // Plain tasks carry no problem flag here, so the colour depends only on the task status.
      boolean problem = false;
      statusInColor.setBackgroundColor(activity.getResources().getColor(getTaskStatusColor(task.getStatus(), problem)));
    }
  }

  /**
   * Returns a short quantity text for the tag's action, or null when the type is unknown or has no
   * usable value. Load and unload use the task's absolute weight; refuel uses the tag's own data.
   */
  public static String describeTaskAction(PlannedTaskTagAction action, DetailedTripTask task)
  {
    if (action == null) return null;
    if (action instanceof ParcelLoadAction)
    {
      Double parcelLoadQuantityAbsolute = task.getAbsoluteWeight();
      if (parcelLoadQuantityAbsolute != null && parcelLoadQuantityAbsolute > 0)
      {
        String unit = task.isWeightInPercent() ? ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_PERC) : ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_units);
        // A positive weight is truncated to a whole number. For example, 12.7 without percent
        // gives "12 " plus the units label plus ".".
        return parcelLoadQuantityAbsolute.intValue() + " " + unit + ".";
      }
    }
    else if (action instanceof ParcelUnloadAction)
    {
      Double parcelUnloadQuantityAbsolute = task.getAbsoluteWeight();
      if (parcelUnloadQuantityAbsolute != null && parcelUnloadQuantityAbsolute > 0)
      {
        String unit = task.isWeightInPercent() ? ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_PERC) : ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_units);
        return parcelUnloadQuantityAbsolute.intValue() + " " + unit + ".";
      }
    }
    else if (action instanceof RefuelAction)
    {
      RefuelAction refuel = (RefuelAction)action;

      Boolean fullTank = refuel.getFullTank();
      // A full-tank refuel wins over any volume and returns only the full-tank text.
      if (fullTank != null && fullTank)
      {
        String strFullTank = ApplicationContextHandler.getInstance().getString(R.string.task_detail_refuel_full_tank);
        return strFullTank;
      }

      Double refuelQuantity = refuel.getVolume();
      if (refuelQuantity != null)
      {
        MeasurementUnitPreference unitPreference = ApplicationContextHandler.getInstance().getUnitsFormat();
        MeasurementUnitFormatter formatter = new MeasurementUnitFormatter(unitPreference);
        // The volume is stored in litres, converted to the user's preferred unit and then
        // truncated, so 45.9 units shows as 45.
        double refuelQuantityInUserUnits = UnitConverter.fromLitres(refuelQuantity, unitPreference);

        return ((int)refuelQuantityInUserUnits) + " " + formatter.volumeUnit() + ".";
      }
    }
    return null;
  }

  /**
   * Builds the menu for a task that has tags. The tag-control item is offered only when the first
   * tag uses time tags, the config allows that tag, and at least one of its three timestamps is
   * still missing.
   */
  public static TaskContextMenu.TaskContextMenuItem[] getTaskActionsWithTags(DetailedTripTask task, ServiceConfig config)
  {
    TaskContextMenu.TaskContextMenuItem[] actions;

    TaskContextMenu.TaskContextMenuItem tagsAction = null;
    boolean empty = task.getTags().isEmpty();
    if (!empty)
    {
      PlannedTaskTagAction tag = task.getFirstTag();
      if (tag != null && tag.isWithTimeTags() && config != null && config.isTaskTagAllowed(tag.getTag()))
      {
        if (tag.getArrivedTimestamp() == null || tag.getActionStart() == null || tag.getActionEnd() == null)
        {
          tagsAction = TaskContextMenu.TaskContextMenuItem.TASK_ACTION_TAGS_CONTROL;
        }
      }
    }

    // The array order is the menu order; templates that are not configured and an unneeded tag
    // control leave null in their slots for filterAllowed to receive.
    actions = new TaskContextMenu.TaskContextMenuItem[]
        {
            TaskContextMenu.TaskContextMenuItem.MARK_AS_VISITED_QUICK,
            TaskContextMenu.TaskContextMenuItem.ADD_NOTES,
            TaskContextMenu.TaskContextMenuItem.MARK_AS_PENDING,
            task.isSyncable() ? TaskContextMenu.TaskContextMenuItem.MARK_AS_NOT_PROBLEM : TaskContextMenu.TaskContextMenuItem.MARK_AS_PROBLEM,
            (ApplicationContextHandler.getInstance().getScannerTemplate() != null ? TaskContextMenu.TaskContextMenuItem.SCANN_DOCUMENTS : null),
            (ApplicationContextHandler.getInstance().getExpensesFuelTemplate() != null ? TaskContextMenu.TaskContextMenuItem.REGISTER_EXPENSES : null),
            TaskContextMenu.TaskContextMenuItem.SHOW_PLANNED_ROUTE_ON_MAP,
            tagsAction,
            TaskContextMenu.TaskContextMenuItem.SHOW_TASK_IN_DETAIL
        };

    return ApplicationContextHandler.getInstance().getContextMenu().filterAllowed(actions);
  }

  /**
   * Start can be offered only for the task at index 0, and only when the caller allows the next
   * task to start.
   */
  public static TaskContextMenu.TaskContextMenuItem[] getTaskActionsForStart(DetailedTripTask task, int taskIndex, boolean nextTaskStartAllowed)
  {
    TaskContextMenu.TaskContextMenuItem[] actions = new TaskContextMenu.TaskContextMenuItem[]
        {
            taskIndex == 0 && nextTaskStartAllowed ? TaskContextMenu.TaskContextMenuItem.MARK_AS_IN_PROGRESS_NOW : null,
            TaskContextMenu.TaskContextMenuItem.ADD_NOTES,
            task.isSyncable() ? TaskContextMenu.TaskContextMenuItem.MARK_AS_NOT_PROBLEM : TaskContextMenu.TaskContextMenuItem.MARK_AS_PROBLEM,
            TaskContextMenu.TaskContextMenuItem.SHOW_TASK_IN_DETAIL
        };

    return ApplicationContextHandler.getInstance().getContextMenu().filterAllowed(actions);
  }

  /**
   * The smallest menu holds only notes and task detail, still filtered by the configured context
   * menu.
   */
  public static TaskContextMenu.TaskContextMenuItem[] getDefaultTaskActions(DetailedTripTask task)
  {
    TaskContextMenu.TaskContextMenuItem[] actions = new TaskContextMenu.TaskContextMenuItem[]
        {
            TaskContextMenu.TaskContextMenuItem.ADD_NOTES,
            TaskContextMenu.TaskContextMenuItem.SHOW_TASK_IN_DETAIL
        };

    return ApplicationContextHandler.getInstance().getContextMenu().filterAllowed(actions);
  }

  /**
   * Each call fills the next missing timestamp of the first tag in a fixed order: arrival, then
   * action start, then action end. With all three empty, three calls set them one by one and a
   * fourth changes nothing. The tag is re-added and the task synced only when a timestamp was set.
   */
  public static void stampTaskTimes(DetailedTripTask task, TaskListContext taskList)
  {
    boolean changed = false;
    if (task != null && !task.getTags().isEmpty())
    {
      PlannedTaskTagAction tag = task.getTags().get(0);
      if (tag != null && tag.isWithTimeTags())
      {
        if (tag.getArrivedTimestamp() == null)
        {
          tag.setArrivedTimestamp(ApplicationContextHandler.getCurrentTimestamp());
          changed = true;
        }
        else if (tag.getActionStart() == null)
        {
          tag.setActionStart(ApplicationContextHandler.getCurrentTimestamp());
          changed = true;
        }
        else if (tag.getActionEnd() == null)
        {
          tag.setActionEnd(ApplicationContextHandler.getCurrentTimestamp());
          changed = true;
        }
        if (changed) task.addTag(tag);
      }
    }
    if (changed) TripOrderSync.updateTask(taskList, task);
  }

  /**
   * A problem flag overrides the status with red; NOT_ASSIGNED and PENDING share blue, and
   * unlisted statuses fall back to gray.
   */
  public static int getNoLogistStatusColor(OrderStatus status, boolean problem)
  {
    if (problem)
    {
      return R.color.status_problem_red;
    }
    else
    {
        switch (status)
        {
          case NOT_ASSIGNED:
            return R.color.status_pending_blue;
          case PENDING:
            return R.color.status_pending_blue;
          case IN_PROGRESS_NOW:
            return R.color.status_inProgress_ok_green;
          case CANCELED:
            return R.color.status_canceled_orange;
          case VISITED:
            return R.color.status_finished_gray;
          case REJECTED:
            return R.color.status_purple_suspended;
          default:
            return R.color.status_finished_gray;
        }
    }
  }

  /**
   * Same scheme for task statuses: red for a problem, blue for pending, green for in progress,
   * gray otherwise.
   */
  public static int getTaskStatusColor(TaskStatus2 status, boolean problem)
  {
    if (problem)
    {
      return R.color.status_problem_red;
    }
    else
    {
      switch (status)
      {
        case PENDING:
          return R.color.status_pending_blue;
        case IN_PROGRESS_NOW:
          return R.color.status_inProgress_ok_green;
        case COMPLETED:
          return R.color.status_finished_gray;
        default:
          return R.color.status_finished_gray;
      }
    }
  }

  /**
   * Sets the list height to the sum of all item heights plus one divider between each pair. For
   * example, three items of 100 px with a 2 px divider give 304 px. Each item is measured at most
   * the list's current width with unbounded height.
   */
  public static void fitListViewToContent(ListView listView)
  {
    ListAdapter adapter = listView.getAdapter();
    if (adapter == null)
    {
      return;
    }

    int size = 0;

    int desiredWidth =
        View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
            View.MeasureSpec.AT_MOST);

    for (int i = 0; i < adapter.getCount(); i++)
    {
      // With no convertView, the adapter creates a fresh view for every position just for
      // measuring.
      View item = adapter.getView(i, null, listView);
      if (item != null) {
        item.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
        size += item.getMeasuredHeight();
      }
    }

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = size + (listView.getDividerHeight() * (adapter.getCount() - 1));

    listView.setLayoutParams(params);
    listView.requestLayout();
  }

  /**
   * Sums the file counts of the driver reports that pass isTaskAttachment. For example, two
   * attachment reports with 2 and 3 files give 5, and a null report list gives 0.
   */
  public static int countTaskAttachments(DetailedTripTask task)
  {
    int attCount = 0;
    List<TaskDocument> forms = task.getDriverFieldReports();
    // count files from driver attachments
    if (forms != null)
    {
      for (TaskDocument td : task.getDriverFieldReports())
      {
        if (isTaskAttachment(td))
        {
          List<DocumentFile> taskFiles = td.getFiles();
          attCount += taskFiles.size();
        }
      }
    }
    return attCount;
  }

  /**
   * Requires a type code that maps to TASK_ATTACHMENT, a non-null file list and a UUID, so callers
   * can read getFiles().size() without a null check.
   */
  public static boolean isTaskAttachment(TaskDocument td)
  {
    return td != null && td.getType() != null
        && ReportType.fromCode(td.getType()) == ReportType.TASK_ATTACHMENT
        && td.getFiles() != null && td.getUuid() != null;
  }
}
