/*
 * Builds the Android views and helper data for order attachments. It picks image-processing
 * settings for scanner and photo capture, falling back to fixed presets when the task config has
 * none. It lays out grids of attachment cells whose icons depend on download status or on a local
 * file path, and wires click and long-press handlers that open previews or remove cells. It also
 * formats coordinates and schedule labels, turns picked files into attachment entities, and
 * attaches loaded field reports to a task. The grid builder shares state with its caller through
 * the downloadViews map, which receives the views of downloads that are still incomplete.
 */
package msc.loctracker.fieldservice.orders;

import static android.widget.ImageView.ScaleType.CENTER_INSIDE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.DocumentFile;
import msc.loctracker.config.TaskAttachmentsConfig;
import msc.loctracker.config.TaskDocument;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.MessagesFragment;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.encode.ProcessingConfig;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.VersionedSections;
import msc.loctracker.model.EntityBuilder;
import msc.loctracker.model.EntityBuilder.Attachment;
import msc.loctracker.model.FullReport;

public class OrderAttachmentViews {
	private static final String logTag = "msc.loctracker.fieldservice.orders.n";

	/**
	 * Falls back to defaultSettings when either the config or its scanner params are null;
	 * otherwise every field is read from the JSON params.
	 */
	public static ProcessingConfig scannerSettings(TaskAttachmentsConfig taskConfig) {
		ProcessingConfig result;

		if (taskConfig == null || taskConfig.getScannerParams() == null) {
			// settings fallback
			result = OrderAttachmentViews.defaultSettings();
		} else {
			result = OrderAttachmentViews.settingsFromJson(taskConfig.getScannerParams());
		}

		return result;
	}

	/**
	 * The photo fallback is minimalSettings, not defaultSettings, so a task without photo params
	 * gets no scanner, no crop, no grey scale and quality 80.
	 */
	public static ProcessingConfig photoSettings(TaskAttachmentsConfig taskConfig) {
		ProcessingConfig result;

		if (taskConfig == null || taskConfig.getPhotoParams() == null) {
			// settings fallback
			result = OrderAttachmentViews.minimalSettings();
		} else {
			result = OrderAttachmentViews.settingsFromJson(taskConfig.getPhotoParams());
		}

		return result;
	}

	/**
	 * Scanner preset with cropping and grey scale on, black and white off, and JPEG quality 40.
	 * The -1 entries are the same values settingsFromJson writes when a setting is absent.
	 */
	public static ProcessingConfig defaultSettings() {
		ProcessingConfig processingConfig = new ProcessingConfig();

		processingConfig.scanner = true;
		processingConfig.maxHeightInPx = -1;
		processingConfig.maxWidthInPx = -1;
		processingConfig.jpegQuality = 40;
		processingConfig.crop = true;
		processingConfig.toBlackAndWhite = false;
		processingConfig.toGreyScale = true;
		processingConfig.toBlackAndWhiteControlsVisible = false;
		processingConfig.toBlackAndWhiteTilesSize = -1;
		processingConfig.toBlackAndWhiteControlsAutoSelected = false;
		processingConfig.toBlackAndWhiteControlsThresholdStepSize = 0;
		processingConfig.allowPickFromGallery = true;
		processingConfig.camera2Enabled = true;
		processingConfig.cameraControlAspectRatio = -1;
		processingConfig.cameraControlFlashMode = -1;
		processingConfig.cameraControlFocusMode = 2;
		processingConfig.cameraOrientation = Configuration.ORIENTATION_PORTRAIT;

		return processingConfig;
	}

	/**
	 * Differs from defaultSettings only in scanner, crop and grey scale being off, quality 80,
	 * focus mode 4 instead of 2, and an undefined orientation.
	 */
	public static ProcessingConfig minimalSettings() {
		ProcessingConfig processingConfig = new ProcessingConfig();

		processingConfig.scanner = false;
		processingConfig.maxHeightInPx = -1;
		processingConfig.maxWidthInPx = -1;
		processingConfig.jpegQuality = 80;
		processingConfig.crop = false;
		processingConfig.toBlackAndWhite = false;
		processingConfig.toGreyScale = false;
		processingConfig.toBlackAndWhiteControlsVisible = false;
		processingConfig.toBlackAndWhiteTilesSize = -1;
		processingConfig.toBlackAndWhiteControlsAutoSelected = false;
		processingConfig.toBlackAndWhiteControlsThresholdStepSize = 0;
		processingConfig.allowPickFromGallery = true;
		processingConfig.camera2Enabled = true;
		processingConfig.cameraControlAspectRatio = -1;
		processingConfig.cameraControlFlashMode = -1;
		processingConfig.cameraControlFocusMode = 4;
		processingConfig.cameraOrientation = Configuration.ORIENTATION_UNDEFINED;

		return processingConfig;
	}

	/**
	 * Each optional numeric getter is called twice, once for the null check and once for the
	 * value. An absent number becomes -1, except the threshold step size, which becomes 0. An
	 * absent quality therefore gives -1 here, not the 40 or 80 of the presets.
	 */
	public static  ProcessingConfig settingsFromJson(AttributeEx settings) {
		ProcessingConfig processingConfig = new ProcessingConfig();

		processingConfig.scanner = ItemMetaUtils.isScannerEnabled(settings);
		processingConfig.maxHeightInPx = ItemMetaUtils.getImageMaxHeight(settings) != null ? ItemMetaUtils.getImageMaxHeight(settings) : -1;
		processingConfig.maxWidthInPx = ItemMetaUtils.getImageMaxWidth(settings) != null ? ItemMetaUtils.getImageMaxWidth(settings) : -1;
		processingConfig.jpegQuality = ItemMetaUtils.getImageQuality(settings) != null ? ItemMetaUtils.getImageQuality(settings) : -1;
		processingConfig.crop = ItemMetaUtils.isImageCropped(settings);
		processingConfig.toBlackAndWhite = ItemMetaUtils.isImageBlackWhite(settings);
		processingConfig.toGreyScale = ItemMetaUtils.isImageGrayscale(settings);
		processingConfig.toBlackAndWhiteControlsVisible = ItemMetaUtils.isBlackAndWhiteControlsVisible(settings);
		processingConfig.toBlackAndWhiteTilesSize = ItemMetaUtils.getBlackAndWhiteTilesSize(settings) != null ? ItemMetaUtils.getBlackAndWhiteTilesSize(settings) : -1;
		processingConfig.toBlackAndWhiteControlsAutoSelected = ItemMetaUtils.isBlackAndWhiteControlsAutoSelected(settings);
		processingConfig.toBlackAndWhiteControlsThresholdStepSize = ItemMetaUtils.getThresholdStepSize(settings) != null ? ItemMetaUtils.getThresholdStepSize(settings) : 0;
		processingConfig.allowPickFromGallery = ItemMetaUtils.isPickFromGalleryAllowed(settings);
		processingConfig.camera2Enabled = ItemMetaUtils.isCamera2Enabled(settings);
		processingConfig.cameraControlAspectRatio = ItemMetaUtils.getCameraAspectRatio(settings) != null ? ItemMetaUtils.getCameraAspectRatio(settings) : -1;
		processingConfig.cameraControlFlashMode = ItemMetaUtils.getCameraFlashMode(settings) != null ? ItemMetaUtils.getCameraFlashMode(settings) : -1;
		processingConfig.cameraControlFocusMode = ItemMetaUtils.getCameraFocusMode(settings) != null ? ItemMetaUtils.getCameraFocusMode(settings) : -1;
		processingConfig.cameraOrientation = ItemMetaUtils.getCameraOrientation(settings) != null ? ItemMetaUtils.getCameraOrientation(settings) : -1;

		return processingConfig;
	}

	/**
	 * Adds one vertical cell per DocumentFile to a new grid. Each cell holds an icon, a status
	 * line for unfinished downloads, and the file name. For each known but incomplete download,
	 * the icon and status views are stored in downloadViews under the item's source id so the
	 * caller can update them.
	 */
	public static GridLayout buildAttachmentGrid(Activity activity, List<DocumentFile> attachmentList,
												 int imageSize, Map<String, View[]> downloadViews) {
		// The onMeasure override only calls super, so the grid measures like a plain GridLayout.
		GridLayout attachmentGrid = new GridLayout(activity)
				{
					@Override
					protected void onMeasure(int widthMeasureSpec,
											 int heightMeasureSpec) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				};

		int screenWidth = SystemUtils.getScreenSize().x;
		int sideMargin = 10;
		// Only the column calculation uses 10dp converted to pixels; the cell margins below are
		// set from the raw value 10.
		int borderMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, sideMargin,
				activity.getResources().getDisplayMetrics());
		// Example: imageSize 200 and a display density of 3 give borderMargin 30 and cellSize 260.
		// A screen 1080 px wide then gets 1080/260 = 4 columns.
		int cellSize = imageSize + 2 * borderMargin;

		int nofAttachments = attachmentList.size();
		int columns = screenWidth / cellSize;
		// Integer division plus one leaves room for a partial last row: 9 attachments over 4
		// columns give 3 rows. An exact multiple such as 8 still gets 3 rows.
		int rows = nofAttachments / columns + 1;

		attachmentGrid.setColumnCount(columns);
		attachmentGrid.setRowCount(rows);

		for (DocumentFile attUid : attachmentList) {
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.leftMargin = sideMargin;
			lp.rightMargin = sideMargin;
			lp.topMargin = sideMargin;
			lp.bottomMargin = sideMargin;

			LinearLayout verticalLayout = new LinearLayout(activity);
			verticalLayout.setOrientation(LinearLayout.VERTICAL);
			verticalLayout.setLayoutParams(lp);
			attachmentGrid.addView(verticalLayout);

			// MimeTypeMap looks extensions up without a leading dot, so the first character of the
			// returned extension is dropped before the lookup.
			String fileExtension = MessagesFragment.getFileExtension(attUid.getFileId()).substring(1);
			String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			Log.i(logTag, "mime guess: " + fileMimeType);

			// The download record decides the icon. A complete download shows an image thumbnail,
			// a PDF icon or a generic file icon. A missing or unfinished download shows the
			// autorenew icon.
			DownloadItem item = DownloadItemDao.findDownloadBySourceId(attUid.getFileId());
			ImageView logoImage = new ImageView(activity);
			logoImage.setScaleType(CENTER_INSIDE);

			if (item != null && (item.getStatus() == DownloadStatus.COMPLETE)) {
				if (fileMimeType != null && fileMimeType.contains("image")) {
					// The bitmap is decoded on the calling thread here, unlike
					// buildAttachmentView, which uses BitmapLoadTask.
					logoImage.setImageBitmap(ImageUtils.decodeScaled(item.getFullPath(), imageSize, imageSize));
					logoImage.setLayoutParams(new LayoutParams(imageSize, imageSize));
					logoImage.setTag(attUid.getFileId());
				} else if (fileMimeType != null && fileMimeType.contains("pdf")) {
					logoImage.setImageResource(R.drawable.pdfviewer);
					logoImage.setLayoutParams(new LayoutParams(imageSize, imageSize));
					logoImage.setTag(attUid.getFileId());
				} else {

					logoImage.setImageResource(R.drawable.ic_file_check_grey600_48dp);
					logoImage.setLayoutParams(new LayoutParams(imageSize, imageSize));
					logoImage.setTag(attUid.getFileId());
				}
				verticalLayout.addView(logoImage);
			} else {
				logoImage.setImageResource(R.drawable.ic_autorenew_grey600_48dp);
				logoImage.setLayoutParams(new LayoutParams(imageSize,imageSize));
				logoImage.setTag(attUid.getFileId());
				verticalLayout.addView(logoImage);
			}

			// The listener is bound even when item is null or incomplete; in that case a click
			// shows a "not downloaded" toast.
			logoImage.setOnClickListener(downloadedFileClickListener(item, activity));

			// A null item gets no status line and no downloadViews entry; only existing,
			// unfinished downloads are tracked.
			if (item != null && item.getStatus() != DownloadStatus.COMPLETE) {
				TextView statusText = new TextView(activity);
				// FAIL and CANCELED show the error string. Any other unfinished status shows
				// progress, for example the app_downloading text followed by "... 45%".
				if (item.getStatus() == DownloadStatus.FAIL
						|| item.getStatus() == DownloadStatus.CANCELED) {
					statusText.setText(activity
							.getResources()
							.getString(
									R.string.messages_file_download_error));
				} else {
					statusText.setText(activity.getResources().getString(
							R.string.app_downloading)
							+ "... " + item.getProgress() + "%");
				}
				verticalLayout.addView(statusText);

				View[] tmp = new View[2];
				tmp[0] = logoImage;
				tmp[1] = statusText;
				// A later attachment with the same source id replaces the earlier entry in the
				// map.
				downloadViews.put(item.getSourceId(), tmp);
			}

			// Every cell ends with the file name, placed below the status line when there is one.
			TextView statusText = new TextView(activity);
			statusText.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			statusText.setSingleLine(false);
			statusText.setText(attUid.getFileName());
			verticalLayout.addView(statusText);
		}

		return attachmentGrid;
	}


	/**
	 * Called after the user confirms a removal and the cell has already left the grid.
	 */
	public interface RemovalListener {
		void onRemoved();
	}

	/**
	 * Builds one attachment cell, adds it to attachmentGrid itself and returns it. A null
	 * imagePath marks a missing file and gives the autorenew icon plus the app_file_error text.
	 * For image MIME types the thumbnail is decoded on the thread-pool executor, so the view is
	 * empty until the task finishes.
	 */
	public static LinearLayout buildAttachmentView(final Activity activity, final String fileMimeType, final String fileName,
										int imageSize, final String imagePath, final GridLayout attachmentGrid, final RemovalListener listener) {
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		int margin = 10;
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		lp.topMargin = margin;
		lp.bottomMargin = margin;

		final LinearLayout verticalLayout = new LinearLayout(activity);
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		verticalLayout.setLayoutParams(lp);

		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(CENTER_INSIDE);

		if (imagePath != null) {
			if (fileMimeType != null && fileMimeType.contains("image")) {
				imageView.setLayoutParams(new LayoutParams(imageSize, imageSize));

				// The argument order must match the casts in BitmapLoadTask.loadBitmap: ImageView,
				// String path, Integer size.
				new BitmapLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageView, imagePath, imageSize);
			} else if (fileMimeType != null && fileMimeType.contains("pdf")) {
				imageView.setImageResource(R.drawable.pdfviewer);
				imageView.setLayoutParams(new LayoutParams(imageSize, imageSize));
			} else {
				imageView.setImageResource(R.drawable.ic_file_check_grey600_48dp);
				imageView.setLayoutParams(new LayoutParams(imageSize,
						imageSize));
			}

			verticalLayout.addView(imageView);
		} else {
			imageView.setImageResource(R.drawable.ic_autorenew_grey600_48dp);
			imageView.setLayoutParams(new LayoutParams(imageSize,
					imageSize));
			verticalLayout.addView(imageView);
		}

		imageView.setOnClickListener(filePathClickListener(imagePath, activity));
		// A long press asks for confirmation. OK removes this cell from the grid passed in,
		// notifies the listener if one was given, and writes the file name to the audit log.
		// Cancel leaves everything as it is.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
						.setMessage(activity.getString(R.string.task_driver_remove_attachment))
						.setPositiveButton(R.string.order_update_conf_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								attachmentGrid.removeView(verticalLayout);
								if (listener != null) {
									listener.onRemoved();
								}

								AuditLogger.logInfoMessage(AuditLogger.EventCategory.TASK, "DriverAttachmentsFragment.remove", "fileName: " + fileName);
							}
						}).setNegativeButton(R.string.order_update_conf_cancel, null).create().show();

				// Returning true consumes the long press, so the click handler does not fire when
				// the finger lifts.
				return true;
			}
		});

		// The error line is added only when imagePath is null; otherwise statusText is created but
		// never attached.
		TextView statusText = new TextView(activity);
		if (imagePath == null) {
			statusText.setText(activity.getResources()
					.getString(R.string.app_file_error));
			verticalLayout.addView(statusText);
		}
		TextView statusText1 = new TextView(activity);
		statusText1.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		statusText1.setSingleLine(false);
		statusText1.setText(fileName);
		verticalLayout.addView(statusText1);

		// The cell is added to the grid only after all of its children are in place.
		attachmentGrid.addView(verticalLayout);

		return verticalLayout;
	}

	/**
	 * Captures the item when the listener is built and reads its status at click time. The MIME
	 * type is guessed from the full local path, whereas the grid guesses it from the file id.
	 */
	public static View.OnClickListener downloadedFileClickListener(final DownloadItem item, final Activity activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(item != null && item.getStatus() == DownloadStatus.COMPLETE) {
					String fileExtension = MessagesFragment.getFileExtension(item.getFullPath()).substring(1);
					String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					Log.i(logTag, "mime guess: " + fileMimeType);

					File fullFile = new File(item.getFullPath());
					MessagesFragment.openFilePreview(activity, fileMimeType, fullFile, item.getFullPath());
				}
				else {
					Toast.makeText(activity, activity.getString(R.string.messages_go_file_not_downloaded_toast), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Opens a preview of a local path, or shows an "app_file_not_exists" toast when the path is
	 * null.
	 */
	public static View.OnClickListener filePathClickListener(final String filePath, final Activity activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if (filePath != null) {
					String fileExtension = MessagesFragment.getFileExtension(filePath).substring(1);
					String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					Log.i(logTag, "mime guess: " + fileMimeType);

					File fullFile = new File(filePath);
					MessagesFragment.openFilePreview(activity, fileMimeType, fullFile, filePath);
				} else {
					Toast.makeText(activity, activity.getString(R.string.app_file_not_exists), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Converts decimal degrees to degrees, minutes and seconds, truncating each part rather than
	 * rounding. Example: -12.5625 gives "-12", then 60 × 0.5625 = 33.75 gives minutes 33, then 60
	 * × 0.75 = 45 gives seconds, so the result is -12°33'45". The sign appears only on the
	 * degrees, so -0.5 becomes -0°30'0".
	 */
	public static String formatDegrees(double degrees) {
		String deg = (degrees < 0 ? "-" : "") + String.valueOf((int)Math.abs(degrees));
		double fraction = 60.0 * (Math.abs(degrees) % 1);
		String min = String.valueOf((int)fraction);
		String sec = String.valueOf((int)(60.0 * (fraction % 1)));

		return deg + "°" + min + "'" + sec + "\"";
	}

	/**
	 * Decodes a scaled bitmap on a background thread and sets it on the main thread. The target
	 * view is stored during loadBitmap and read in showBitmap; a null bitmap leaves the view
	 * unchanged.
	 */
	public static class BitmapLoadTask extends AsyncTask<Object, Void, Bitmap> {
		private ImageView target;

		@Override
		protected Bitmap doInBackground(Object... params) {
			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		protected Bitmap loadBitmap(Object... params) {
			// Casts the parameters by position; any other order or type throws ClassCastException
			// in the background thread.
			target = (ImageView)params[0];
			String path = (String)params[1];
			int requestedSize = (Integer)params[2];

			return ImageUtils.decodeScaled(path, requestedSize, requestedSize);
		}

		protected void showBitmap(Bitmap result) {
			if (result != null && target != null) {
				target.setImageBitmap(result);
			}
		}
	}

	/**
	 * Joins the formatted logist date and the trimmed time comment. Example: a date plus "  after
	 * lunch " gives "<date> after lunch"; a date alone gives "<date> " with a trailing space; a
	 * comment alone gives "after lunch". Returns null when there is neither a date nor a non-blank
	 * comment.
	 */
	public static String formatScheduleLabel(DetailedTripTask task) {
		String timeComment = task.getLogistTimeComment();
		if (timeComment != null) {
			timeComment = timeComment.trim();
			if (timeComment.isEmpty()) {
				timeComment = null;
			}
		}

		String label = null;
		Date regularTime = task.getLogistDate();
		if (regularTime != null) {
			// UTC is the default; a logist_time_zone system parameter overrides it, and
			// TimeZone.getTimeZone maps an unknown ID to GMT.
			TimeZone tz = TimeZone.getTimeZone("UTC");

			String tzName = task.getSystemParams().readString("logist_time_zone");
			if (tzName != null) {
				tz = TimeZone.getTimeZone(tzName);
			}

			// The pattern and locale come from the application context, so the label follows the
			// app's date settings.
			SimpleDateFormat scheduleFormat = new SimpleDateFormat(ApplicationContextHandler.getInstance().getDateFormat().getFullDateTimePattern(), ApplicationContextHandler.getInstance().getAppLocale());
			if (tz != null) {
				scheduleFormat.setTimeZone(tz);
			}

			label = scheduleFormat.format(regularTime);
		}

		String result = "";
		if (label != null) {
			result = label + " ";
		}
		if (timeComment != null) {
			result += timeComment;
		}

		return result.isEmpty() ? null : result;
	}

	/**
	 * Each picked file becomes its own VersionedSections holding a single Attachment. content
	 * stores the local file name and fileName stores the original name. Width and height are
	 * filled in only for image MIME types whose size can be read.
	 */
	public static List<VersionedSections<? extends Attribute>> convertFieldItems(List<FilePicker.FileInfo> fileList) {
		List<VersionedSections<? extends Attribute>> attachments = new ArrayList<>();

		for (FilePicker.FileInfo fileInfo : fileList) {
			Attachment a = new Attachment();

			a.content = fileInfo.file.getName();
			a.fileName = fileInfo.originalName;
			a.mimeType = fileInfo.mimeType;
			if (FilePicker.isImageMime(fileInfo.mimeType)) {
				int[] imageSize = ImageUtils.readImageSize(fileInfo.file);
				if (imageSize != null) {
					a.width = imageSize[0];
					a.height = imageSize[1];
				}
			}

			VersionedSections<Attribute> item = EntityBuilder.fromAttachments(Arrays.asList(a));

			attachments.add(item);
		}

		return attachments;
	}

	/**
	 * Works in two passes. First it loads each report and builds a TaskDocument with its
	 * downloadable files, logging and skipping reports that are missing or have no UUID. Then it
	 * offers each document to the task. Returns true if at least one document was accepted.
	 */
	public static boolean loadAndAssignFieldReports(List<Long> reportIds, DetailedTripTask targetTask) {
		List<TaskDocument> assignments = new ArrayList<>();
		for (Long id : reportIds) {
			FullReport fullReport = FieldReportFactory.loadReportById(id);
			String uuid = fullReport != null ? fullReport.getUuid() : null;

			if (fullReport == null || fullReport.getUuid() == null) {
				AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "loadAndAssignFieldReportsToTask", "field report invalid for task assignment " + (fullReport != null) + " " + uuid);
				continue;
			}

			TaskDocument assignment = new TaskDocument(fullReport.getType().code, uuid, fullReport.getCreated().getTime());

			List<DocumentFile> fileList = new ArrayList<>();
			// Every file entry gets the report's creation time as its timestamp.
			List<Attribute> selectedItems = ItemMetaUtils.selectDownloadableItems(fullReport.getAttachments().getAllItems());

			for (Attribute a : selectedItems) {
				String fileName = ItemMetaUtils.getFileName(a);
				// When an item has no file name, its label is used instead.
				if (fileName == null) {
					fileName = a.getLabel();
				}

				Long timestamp = fullReport.getCreated().getTime();
				String id2 = ItemMetaUtils.getFileId(a);

				fileList.add(new DocumentFile(fileName, id2, timestamp));
			}

			assignment.setFiles(fileList);
			assignments.add(assignment);
		}

		int assignmentCount = 0;
		for (TaskDocument assignment : assignments) {
			// Only accepted documents are counted, but every attempt is audit-logged with the UUID
			// and the result.
			boolean assigned = targetTask.addDriverFieldReport(assignment);
			if (assigned) {
				assignmentCount++;
			}

			AuditLogger.logInfoMessage(AuditLogger.EventCategory.FIELD_REPORT, "loadAndAssignFieldReportsToTask", "assign field report to task: " + assignment.getUuid() + " " + assigned);
		}

		return assignmentCount <= 0 ? false : true;
	}
}
