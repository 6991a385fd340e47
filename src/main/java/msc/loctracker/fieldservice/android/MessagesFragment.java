/*
 * Shows a chat-style message list read from MessageStore, lets the user send text messages, open
 * downloaded files, copy message text, and pick a time period through a header row. Every refresh
 * goes through reloadMessages, which cancels the previous LoadMessagesTask and starts a new one.
 * The task records the scroll position on the main thread, applies the chosen period or reloads
 * the store in the background, then swaps in the new list and restores a sensible scroll position.
 * Two local broadcast receivers, registered in onStart and removed in onStop, trigger reloads and
 * refresh download progress. The msgs list and the scroll snapshot fields are state shared between
 * the adapter, the receivers and the task.
 */
package msc.loctracker.fieldservice.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.simple.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.JsonConverter;
import msc.loctracker.fieldservice.android.utils.SanitizingInputFilter;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.message.BarcodeMessage;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.message.DownloadMessage;
import msc.loctracker.fieldservice.message.DownloadMessageFinder;
import msc.loctracker.fieldservice.message.Message;
import msc.loctracker.fieldservice.message.MessagePeriod;
import msc.loctracker.fieldservice.message.MessageStatus;
import msc.loctracker.fieldservice.message.MessageStore;
import msc.loctracker.fieldservice.message.MessageType;

public class MessagesFragment extends Fragment
{
	private static final String TAG = MessagesFragment.class.getCanonicalName();

	/**
	 * Holds the host activity cast to the listener interface, set in onAttach and cleared in
	 * onDetach.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Label that is shown when the list holds only the header row, that is, when there are no
	 * messages.
	 */
	private TextView noMsgsView;

	/**
	 * Backs the adapter, with list position p showing msgs[p - 1] because row 0 is the period
	 * header; mergeMessages replaces the reference instead of editing the list.
	 */
	private List<Message> msgs = new ArrayList<>();
	private ListView msgsListView;
	private MessagesAdapter messagesAdapter;

	/**
	 * Created in onCreate, but registered only between onStart and onStop.
	 */
	private BroadcastReceiver messageReceiver;
	private BroadcastReceiver fileDownloadReceiver;

    /**
     * The most recently started load; reloadMessages cancels it before replacing it, so only the
     * newest load's result reaches mergeMessages.
     */
    private LoadMessagesTask loadTask;

    /**
     * Scroll snapshot taken in onPreExecute and read in mergeMessages; -1 means no snapshot yet or
     * no visible rows.
     */
    private int firstVisiblePosition = -1;
    private int lastVisiblePosition = -1;
    /**
     * Number of messages before the load, which is the list count minus the header row.
     */
    private int lastCount = -1;

    /**
     * True only while the fragment is resumed and its user-visible hint is set; it decides whether
     * incoming messages are marked as seen automatically.
     */
    private boolean userVisible = false;

    /**
     * Keeps userVisible in step with the hint and reports the inverse to ApplicationContextHandler
     * as the background flag.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        ApplicationContextHandler.getInstance().setMessagesInBackground(!userVisible);
    }

    /**
     * Pausing forces the not-visible state, whatever the hint says, so no messages are auto-marked
     * while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        userVisible = false;
        ApplicationContextHandler.getInstance().setMessagesInBackground(!userVisible);
    }

    /**
     * Restores visibility from the current hint and reloads with a null period, which keeps the
     * store's current period.
     */
    @Override
    public void onResume() {
        super.onResume();
        userVisible = super.getUserVisibleHint();
        ApplicationContextHandler.getInstance().setMessagesInBackground(!userVisible);
        reloadMessages(null);
    }

    /**
     * Builds both receivers once per fragment instance; onStart registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // On every reload broadcast the list is refreshed; while visible, the store is also
        // reloaded on the receiving thread and all messages are marked as seen on the device.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadMessages(null);
                if (userVisible)
                {
                    MessageStore.getInstance().reload();

                    Log.i(TAG, "autoseen messages from messages fagment create");
                    List<Message> unseenMsgs = MessageStore.getInstance().markAllAsDeviceSeen();
                    // The update broadcast and the audit entry are sent only when at least one
                    // message was newly marked, so repeated reloads with nothing new stay silent.
                    if (!unseenMsgs.isEmpty())
                    {
                        Intent msgIntent = new Intent();
                        msgIntent.putExtra("source", "messages fragment onCreate ");
                        msgIntent.setAction("data.transport.push.updates.messages.updates");
                        LocalBroadcastManager.getInstance(MessagesFragment.this.getActivity()).sendBroadcast(msgIntent);
                        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.MESSAGES, "markAsSeenByDriver", JsonConverter.idsToJsonWithSource(unseenMsgs, "from fragment create"));
                    }
                }
            }
        };

        // Refreshes one download message when a file status broadcast arrives. Messages not in the
        // currently loaded list, for example ones outside the chosen period, are ignored.
        fileDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String fileSourceId = intent.getStringExtra("FILE_STATUS_BROADCAST_FILE_ID");
                if (fileSourceId != null)
                {
                    DownloadMessage msg = DownloadMessageFinder.findBySourceId(fileSourceId, msgs);
                    if (msg != null)
                    {
                        // update actual state
                        DownloadItem download = DownloadItemDao.findDownloadBySourceId(fileSourceId);
                        // Takes the stored DownloadItem, so the row shows its saved state instead
                        // of data carried in the intent.
                        if (download != null)
                        {
                            msg.setDownload(download);
                            // The adapter exists only after onCreateView, hence the null guard.
                            if (messagesAdapter != null) messagesAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Log.w(TAG, "Unexpected, download with fileSource not found: " + fileSourceId);
                        }
                    }

                }
                else
                {
                    Log.w(TAG, "Unexpected, download fileSourceId null");
                }
            }
        };
    }

    /**
     * Wires up the list, the input field and the send button; row 0 of the list always acts as the
     * period selector.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_list_fragment, container, false);

        msgsListView = (ListView) view.findViewById(R.id.chat_msgs_list_view);
        messagesAdapter = new MessagesAdapter();
        msgsListView.setAdapter(messagesAdapter);
        msgsListView.setItemsCanFocus(true);

        noMsgsView = (TextView) view.findViewById(R.id.chat_no_msgs);


        final EditText inputField = (EditText) view.findViewById(R.id.chat_msgs_new_msg_input);

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to a real Enter key event delivered with IME_NULL. Returning false
                // leaves the key unconsumed so default handling still runs.
                if (event != null && actionId == EditorInfo.IME_NULL)
                {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        sendMessage(inputField);
                        Log.i(TAG, "Msg send from keyboard");
                    }
                }

                return false;
            }
        });
        // Filters run in array order: text is sanitized first, then capped at 1000 characters.
        inputField.setFilters(new InputFilter[]{new SanitizingInputFilter(), new InputFilter.LengthFilter(1000)});
        ImageButton sendButton = (ImageButton) view.findViewById(R.id.chat_msgs_new_msg_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(inputField);
                Log.i(TAG, "Msg send from click");
            }
        });

        // Row 0 opens the period dialog; any other row opens a preview if it is a completed
        // download.
        msgsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // display filter selector
                if (position == 0)
                {
                    // The tag lookup stops repeated taps from stacking several period dialogs.
                    boolean isAttached = getFragmentManager().findFragmentByTag("select_msgs_period_dialog") != null;
                    if (!isAttached)
                    {
						// create and add
						PeriodDialogFragment fragment = new PeriodDialogFragment();
						fragment.setListener(new PeriodDialogFragment.OnPeriodSelectedListener()
						{
							@Override
							public void onPeriodSelected(MessagePeriod period)
							{
								reloadMessages(period);
							}
						});
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.add(fragment, "select_msgs_period_dialog");
						// Allows adding the dialog even after state has been saved; such a commit
						// may be lost if the activity is later restored.
						ft.commitAllowingStateLoss();
                    }
                }
                // open file preview on file click
                else
                {
                    // getItem returns null only for the header, and instanceof is false for null,
                    // so the null test adds nothing here.
                    final Message m = (Message) messagesAdapter.getItem(position);
                    if (m != null && m instanceof DownloadMessage)
                    {
                        DownloadMessage fm = (DownloadMessage) m;
                        // Downloads that are not yet complete only show a toast; nothing is
                        // opened.
                        if (!fm.isComplete())
                        {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.messages_go_file_not_downloaded_toast), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            File file = new File(fm.getDownload().getFullPath());
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String extension = getFileExtension(fm.getDownload().getFullPath());
                            // without an extension the mime type stays unknown
                            String mimeType = extension != null ? myMime.getMimeTypeFromExtension(extension.substring(1)) : null;
                            Log.i(TAG, "mime guess: " + mimeType);
                            openFilePreview(getActivity(), mimeType, file, fm.getDownload().getFullPath());
                        }
                    }
                }
            }
        });

        // Long-pressing a text message copies its text; the header row and empty texts are
        // skipped.
        msgsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0)
                {
                    final Message m = (Message) messagesAdapter.getItem(position);
                    if (m != null && m.isText())
                    {
                        String msgText = m.getText();
                        if (msgText != null && !msgText.isEmpty())
                        {
                            // copy to clipboard
                            ClipboardManager clipboard = (ClipboardManager) MessagesFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Message_text", msgText);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(MessagesFragment.this.getActivity(),
                                    MessagesFragment.this.getActivity().getString(R.string.messages_context_menu_copied),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return false;
            }
        });

        return view;
    }

    /**
     * Opens a stored file by MIME type: an unknown type is refused, images go to the in-app
     * ImagePreviewActivity, PDFs are copied and shared through FileProvider, and any other type is
     * sent to an external viewer. The uri argument is a file system path, not a URI string.
     */
    public static void openFilePreview(Context context, String mimeType, File file, String uri)
    {
        JSONObject data = new JSONObject();
        data.put("msgInfo", "Open file for preview: " + mimeType);
        data.put("fullPath", uri);
        data.put("mimeType", mimeType);
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "filePreview", data);

        // A null type is caught before the substring checks below, which would otherwise throw a
        // NullPointerException.
        if (mimeType == null)
        {
            Toast.makeText(context, "No handler for this type of file.", Toast.LENGTH_LONG).show();
            JSONObject data2 = new JSONObject();
            data2.put("msgWarn", "No handler for this type of file. Unknown mime type" + mimeType);
            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "filePreviewFail", data2);
            return;
        }

        // Uses a substring match, so "image/png" and "image/jpeg" both take this branch.
        if (mimeType.contains("image"))
        {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra("imageUri", uri);
            context.startActivity(intent);
        }
        else if (mimeType.contains("application/pdf"))
        {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms.
            FileUtils.clearTmpPdfDir(24 * 60 * 60 * 1000); // clear more than day old
            String tmpUrl = FileUtils.getTmpPdfUrl(file.getName());
            // copy file to pdf folder
            FileUtils.copyFile(uri, tmpUrl);
            file = new File(tmpUrl);
            // The authority must match a FileProvider declared by the app, and the copy must sit
            // under one of its configured paths, or getUriForFile throws. That call is outside the
            // try below.
            Uri wantUri = FileProvider.getUriForFile(context, "msc.loctracker.fieldservice.android.fileprovider", file);

            // try with FLAG_GRANT_READ_URI_PERMISSION + support.v4.FileProvider URI
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(wantUri, mimeType);
            // The read grant lets the receiving app open the content URI. NEW_TASK is needed
            // because the context passed in may not be an Activity.
            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Records which activities can handle the intent before it is launched, so a failure
            // can be diagnosed from the audit log.
            logQueryActivities(target, context);

            try
            {
                // Throws when no activity can handle the intent; the catch turns that into a toast
                // and a failure audit entry.
                context.startActivity(target);
            }
            catch (Exception e)
            {
                Toast.makeText(context, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                JSONObject data2 = new JSONObject();
                data2.put("msgWarn", "No handler for this type of file. application/pdf");
                data2.put("exception", e.getMessage());
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "filePreviewFail", data2);
            }
        }
        else
        {
            try
            {
                Intent target = new Intent(Intent.ACTION_VIEW);

                // from the original location
                target.setDataAndType(Uri.fromFile(file), mimeType);
                // No read grant is added here because the data is a file URI, not a content URI.
                target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(target);
            }
            catch (Exception e)
            {
                Toast.makeText(context, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                JSONObject data2 = new JSONObject();
                data2.put("msgWarn", "No handler for this type of file. " + mimeType);
                data2.put("exception", e.getMessage());
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "filePreviewFail", data2);
            }
        }
    }

    /**
     * Queries the handlers twice, once with MATCH_ALL and once with no flags, so the audit entry
     * shows both the unfiltered and the default-filtered results side by side.
     */
    private static void logQueryActivities(Intent target, Context context) {
		PackageManager packageManager = context.getPackageManager();
        // all
		List <ResolveInfo> listAll = packageManager.queryIntentActivities(target, PackageManager.MATCH_ALL);
		List <String> stringsAll = new ArrayList<>();
		for (ResolveInfo str : listAll)
			stringsAll.add(str.toString());
        // filtered
		List <ResolveInfo> list = packageManager.queryIntentActivities(target, 0);
		List <String> strings = new ArrayList<>();
		for (ResolveInfo str : list)
			strings.add(str.toString());
		// log
		JSONObject data3 = new JSONObject();
		data3.put("intent", target.toString());
		data3.put("resultAll", stringsAll);
		data3.put("resultFiltered", strings);
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "queryIntentActivities", data3);
	}

    /**
     * Returns the lower-cased extension including its dot, or null when the path has no dot. For
     * example, "/d/Report.PDF?x=1" becomes "/d/Report.PDF", then ".PDF", then ".pdf";
     * "/dir.v2/file" gives ".v2" because the text is cut at the first "/" after the last dot.
     */
    public static String getFileExtension(String url) {
        String ext = null;
        int s = url.indexOf("?");
        if (s > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            ext = url.substring(url.lastIndexOf("."));
            // Cuts at the first '%', so "a.txt%20b" yields ".txt".
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    /**
     * onResume also reloads; that later call cancels this load if it has not finished yet.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // load messages
        reloadMessages(null);
    }

    /**
     * Renders the period header at position 0 and one message per later position. It picks the
     * "me" or the "loc" layout by message direction, then fills in the text, file or barcode
     * fields.
     */
    private class MessagesAdapter extends BaseAdapter
    {
        /**
         * Pattern, locale and time zone are read once, when the adapter is created in
         * onCreateView.
         */
        DateFormat formatter = new SimpleDateFormat(ApplicationContextHandler.getInstance().getDateFormat().getFullDateTimePattern(),
                ApplicationContextHandler.getInstance().getAppLocale());

        public MessagesAdapter()
        {
            formatter.setTimeZone(ApplicationContextHandler.getInstance().getTimeZone());
        }

        @Override
        public int getCount()
        {
            // The +1 is the header row, so an empty message list still counts 1; mergeMessages
            // relies on this when it tests for a count above 1.
            return msgs.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            if (position == 0)
            {
                return null;
            }
            return msgs.get(position -1);
        }

        @Override
        public long getItemId(int position)
        {
            if (position == 0)
            {
                // The header gets the fixed id -1; message rows use the message hashCode as their
                // id.
                return -1;
            }
            return msgs.get(position - 1).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = null;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (position == 0)
            {
                rowView = inflater.inflate(R.layout.messages_list_item_custom, parent, false);
                TextView title = (TextView) rowView.findViewById(R.id.chat_list_item_text1);
                title.setText(getString(R.string.messages_showFrom_title) + ": ");
                TextView subTitle = (TextView) rowView.findViewById(R.id.chat_list_item_text2);
                // The label comes from the store's current period, so it also changes after
                // reloads that set a period.
                subTitle.setText(periodLabel(MessageStore.getInstance().getPeriod()));
                return rowView;
            }

            Message item = msgs.get(position - 1);
            if (item.isDevice())
                rowView = inflater.inflate(R.layout.messages_list_item_me, parent, false);
            else
                rowView = inflater.inflate(R.layout.messages_list_item_loc, parent, false);

            TextView title = (TextView) rowView.findViewById(R.id.chat_list_item_text1);
            // Messages sent from the device show a fixed "me" title; all others show their sender.
            if (item.isDevice())
                title.setText(getString(R.string.messages_sender_me_title));
            else
                title.setText(item.getSender());

            if (item instanceof DownloadMessage)
            {
                DownloadMessage fileMessage = (DownloadMessage) item;

                ImageView fileIcon = (ImageView) rowView.findViewById(R.id.chat_list_item_image_file);
                fileIcon.setVisibility(View.VISIBLE);
                if (fileMessage.isComplete())
                    fileIcon.setImageDrawable(MessagesFragment.this.getResources().getDrawable(R.drawable.ic_file_check_grey600_48dp));
                else
                    fileIcon.setImageDrawable(MessagesFragment.this.getResources().getDrawable(R.drawable.ic_autorenew_grey600_48dp));

                TextView text2 = (TextView) rowView.findViewById(R.id.chat_list_item_text2);
                // The first line holds the file name, or stays empty while no DownloadItem is
                // attached; the second line holds the status text.
                String text2Html = "<span>" + (fileMessage.hasDownload() ? fileMessage.getDownload().getFileName() : "") + "</span>";
                text2Html += "<br>";
                // append downloaded info
                text2Html += fileMessage.isComplete() ?
                        "<span><font color=" + MessagesFragment.this.getResources().getColor(R.color.text_light)  + ">" + MessagesFragment.this.getResources().getString(R.string.messages_file_downloaded) + "</font></span>"
                        : fileMessage.isCanceled() ? "<span><font color=" + MessagesFragment.this.getResources().getColor(R.color.text_light)  + ">" + MessagesFragment.this.getResources().getString(R.string.messages_file_download_canceled) + "</font></span>"
                        : fileMessage.isInProgress() ? "<span><font color=" + MessagesFragment.this.getResources().getColor(R.color.text_light)  + ">" + MessagesFragment.this.getResources().getString(R.string.messages_file_downloading) + fileMessage.getProgressText() + "</font></span>"
                        : fileMessage.isNew() ? "<span><font color=" + MessagesFragment.this.getResources().getColor(R.color.text_light)  + ">" + MessagesFragment.this.getResources().getString(R.string.messages_file_downloading) + fileMessage.getProgressText() + "</font></span>"
                        : "<span><font color=" + MessagesFragment.this.getResources().getColor(R.color.text_light)  + ">" + MessagesFragment.this.getResources().getString(R.string.messages_file_download_error) + "</font></span>";
                text2.setText(Html.fromHtml(text2Html));

                TextView text3 = (TextView) rowView.findViewById(R.id.chat_list_item_text3);
                // Status line rules: a device message not yet received shows "sending"; received
                // but unread shows the received time plus "not seen"; a read one shows the status
                // icon and the updated time. Incoming messages always show the updated time.
                if (!item.hasReceived() && item.isDevice())
                {
                    text3.setText(getString(R.string.messages_sending));
                }
                else if (!item.hasRead() && item.isDevice())
                {
                    text3.setText(formatter.format(item.getReceived()) + " " + getString(R.string.messages_not_seen));
                }
                else if (item.isDevice())
                {
                    ImageView statusImage = (ImageView) rowView.findViewById(R.id.chat_list_item_image);
                    statusImage.setVisibility(View.VISIBLE);
                    text3.setText(formatter.format(item.getUpdated()));
                }
                else
                {
                    text3.setText(formatter.format(item.getUpdated()));
                }
            }
            else if (item instanceof BarcodeMessage)
            {
                // Barcode rows show the scanned value next to the barcode icon and use the same
                // status rules.
                BarcodeMessage editedMessage = (BarcodeMessage) item;

                View barcodeIcon = rowView.findViewById(R.id.chat_list_item_image_barcode);
                barcodeIcon.setVisibility(View.VISIBLE);

                TextView text2 = (TextView) rowView.findViewById(R.id.chat_list_item_text2);
                text2.setText(editedMessage.getValue());

                TextView text3 = (TextView) rowView.findViewById(R.id.chat_list_item_text3);
                if (!item.hasReceived() && item.isDevice())
                {
                    text3.setText(getString(R.string.messages_sending));
                }
                else if (!item.hasRead() && item.isDevice())
                {
                    text3.setText(formatter.format(item.getReceived()) + " " + getString(R.string.messages_not_seen));
                }
                else if (item.isDevice())
                {
                    ImageView statusImage = (ImageView) rowView.findViewById(R.id.chat_list_item_image);
                    statusImage.setVisibility(View.VISIBLE);
                    text3.setText(formatter.format(item.getUpdated()));
                }
                else
                {
                    text3.setText(formatter.format(item.getUpdated()));
                }
            }
            else
            {
                // Plain messages show their text and use the same status rules.
                TextView text2 = (TextView) rowView.findViewById(R.id.chat_list_item_text2);
                text2.setText(item.getText());

                TextView text3 = (TextView) rowView.findViewById(R.id.chat_list_item_text3);
                if (!item.hasReceived() && item.isDevice())
                {
                    text3.setText(getString(R.string.messages_sending));
                }
                else if (!item.hasRead() && item.isDevice())
                {
                    text3.setText(formatter.format(item.getReceived()) + " " + getString(R.string.messages_not_seen));
                }
                else if (item.isDevice())
                {
                    ImageView statusImage = (ImageView) rowView.findViewById(R.id.chat_list_item_image);
                    statusImage.setVisibility(View.VISIBLE);
                    text3.setText(formatter.format(item.getUpdated()));
                }
                else
                {
                    text3.setText(formatter.format(item.getUpdated()));
                }
            }

            return rowView;
        }
    }

    /**
     * Sends the trimmed input as a new device chat message. It stores the message, refreshes the
     * list, clears the field, announces the new message locally and audits whether internet was
     * available.
     */
    private void sendMessage(EditText inputField)
    {
        String text = inputField.getText().toString();

        if (text != null)
            text = text.trim();

        Log.i(TAG, "try sending msg text: " + text);

        // Whitespace-only input is trimmed to "", so "   " only produces the empty-message toast
        // and audit entry.
        if (TextUtils.isEmpty(text))
        {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.messages_new_msg_toast), Toast.LENGTH_SHORT).show();
			AuditLogger.logUserAction(AuditLogger.EventCategory.MESSAGES, "newMsgFromTabletEmpty", (JSONObject) null);
        }
        else
        {
            // Built as NEW with a DEVICE type and no sender, so the adapter renders it with the
            // "me" layout.
            ChatMessage msg = new ChatMessage();
            msg.setStatus(MessageStatus.NEW);
            msg.setText(text);
            msg.setSender((String) null);
            msg.setType(MessageType.DEVICE);

            Message m = new Message(msg);
            // The message must be in the store before reloadMessages, because the load reads its
            // list from MessageStore.
            MessageStore.getInstance().add(m);
            Log.i(TAG, "try sending msg result: " + m.getId());

            reloadMessages(null);

            inputField.getText().clear();
            Intent intent = new Intent();
            intent.setAction("data.transport.push.updates.messages.new");
            // Announces the stored message on the local bus under the "new" action.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            // warnIfNoInternet's result is read as "no internet", so the audit records its inverse
            // as hadInternet.
            boolean noInternet = ApplicationContextHandler.getInstance().warnIfNoInternet(getString(R.string.messages_create_new_no_internet));
			JSONObject data = new JSONObject();
			data.put("id", m.getId());
			data.put("hadInternet", !noInternet);
            AuditLogger.logUserAction(AuditLogger.EventCategory.MESSAGES, "newMsgFromTablet", data);
        }
    }

    /**
     * Fails early with a clear message when the host activity does not implement the listener
     * interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Receivers are active only between onStart and onStop, so broadcasts sent while the fragment
     * is stopped are not handled here.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("MSGS_RELOAD_BROADCAST"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileDownloadReceiver,
                new IntentFilter("FILE_STATUS_BROADCAST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here keeps the receivers from touching the views after the fragment stops;
        // the pending load is cancelled as well.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileDownloadReceiver);
        cancelLoad();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel pending task
        cancelLoad();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Offers five fixed periods and maps the chosen index to a MessagePeriod, which goes to the
     * listener set by the caller.
     */
    public static class PeriodDialogFragment extends DialogFragment
    {
        interface OnPeriodSelectedListener
        {
            public void onPeriodSelected(MessagePeriod period);
        }

        private OnPeriodSelectedListener listener;

        @Override
        public Dialog onCreateDialog (final Bundle savedInstanceState)
        {
            // Retaining the instance keeps the listener field, which is not saved in any Bundle,
            // across configuration changes.
            setRetainInstance(true);
            final String [] items = new String []
                    {
                            getString(R.string.time_interval_today),
                            getString(R.string.time_interval_yesterday),
                            getString(R.string.time_interval_lastSevenDays),
                            getString(R.string.time_interval_30_days),
                            getString(R.string.time_interval_all_time)
                    };

            return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog)).setTitle(getString(R.string.messages_showFrom_title)).setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int idx)
                {
                    // Stays null only if idx falls outside 0..4, which five list items do not
                    // produce; a null period means keep the current one.
                    MessagePeriod period = null;

                    switch (idx)
                    {
                        case 0:
                            period = MessagePeriod.FROM_TODAY;
                            break;
                        case 1:
                            period = MessagePeriod.FROM_YESTERDAY;
                            break;
                        case 2:
                            period = MessagePeriod.LAST_SEVEN_DAYS;
                            break;
                        case 3:
                            period = MessagePeriod.LAST_30_DAYS;
                            break;
                        case 4:
                            period = MessagePeriod.ALL_TIME;
                            break;
                    }

                    if (listener != null)
                        listener.onPeriodSelected(period);
                }
            }).create();
        }

        public void setListener(OnPeriodSelectedListener listener)
        {
            this.listener = listener;
        }
    }

    /**
     * Maps a period back to the same strings the dialog uses; returns null if no case matches.
     */
    private String periodLabel(MessagePeriod period)
    {
        switch (period)
        {
            case LAST_SEVEN_DAYS:
                return getString(R.string.time_interval_lastSevenDays);
            case FROM_TODAY:
                return getString(R.string.time_interval_today);
            case FROM_YESTERDAY:
                return getString(R.string.time_interval_yesterday);
            case ALL_TIME:
                return getString(R.string.time_interval_all_time);
            case LAST_30_DAYS:
                return getString(R.string.time_interval_30_days);
        }

        return null;
    }

    /**
     * Written by loadMessages on the background thread and read by mergeMessages on the main
     * thread; true when the last load applied an explicit period.
     */
    private boolean periodFilterSet = false;

    /**
     * cancel(true) may interrupt the background work. A cancelled task calls onCancelled instead
     * of onPostExecute, so its result is never merged.
     */
    public void cancelLoad()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
    }

    /**
     * Each call creates a new task, because an AsyncTask can be executed only once. Being
     * synchronized, concurrent calls cannot both replace loadTask at once.
     */
    public synchronized void reloadMessages(MessagePeriod period)
    {
        // cancel any pending tasks
        cancelLoad();

        loadTask = new LoadMessagesTask();
        loadTask.execute(period);
    }

    private class LoadMessagesTask extends AsyncTask<MessagePeriod, Void, List<Message>>
    {
        @Override
        protected void onPreExecute()
        {
			super.onPreExecute();
            // Runs on the main thread inside execute(), so msgsListView must already exist
            // whenever reloadMessages is called.
            firstVisiblePosition = msgsListView.getFirstVisiblePosition();
            lastVisiblePosition = msgsListView.getLastVisiblePosition();
            // Subtracts the header: 10 messages give a count of 11 and a lastCount of 10, which is
            // also the index of the last row.
            lastCount = msgsListView.getCount() - 1;
		}

        @Override
        protected List<Message> doInBackground(MessagePeriod... params)
        {
            return loadMessages(params);
        }

        @Override
        protected void onPostExecute(List<Message> message)
        {
            mergeMessages(message);
        }

        @Override
        protected void onCancelled() {
        }

        protected List<Message> loadMessages(MessagePeriod... params)
        {
            // A null period reloads the store with its existing period; a non-null one changes the
            // period.
            periodFilterSet = params[0] != null;

            if (params[0] != null)
                MessageStore.getInstance().setPeriod(params[0]);
            else
                MessageStore.getInstance().reload();

            // reload messages
            return MessageStore.getInstance().getMessages();
        }

        protected void mergeMessages(List<Message> messages)
        {
            // A null activity means the fragment was detached while the load ran, so the result is
            // dropped.
            if (MessagesFragment.this.getActivity() == null)
                return;

            if (MessagesFragment.this.isAdded() && messages != null)
            {
                MessagesFragment.this.msgs = messages;
                messagesAdapter.notifyDataSetChanged();

                // scroll to last message
                if (msgsListView.getCount() > 1)
                {

                    // A lastVisiblePosition of -1 (nothing laid out yet) or one equal to lastCount
                    // (the last row was visible) means the user was at the bottom, so the list
                    // follows to the newest message.
                    if (lastVisiblePosition == -1 || lastVisiblePosition == lastCount)
                    {
                        // select the last position, the default
                        msgsListView.setSelection(msgsListView.getCount() - 1);
                    }
                    else
                    {
                        // set previous position if no new items
                        int newCount = msgsListView.getCount() - 1;

                        // Without new items and without a period change, the previous top row is
                        // restored.
                        if (newCount == lastCount && !periodFilterSet)
                        {
                            // scroll to the same position
                            msgsListView.setSelection(firstVisiblePosition);
                        }
                        else
                        {
                            // scroll to last message that was seen, + added messages
                            // new count
                            int newItems = newCount - lastCount;
                            // index to select in new array
                            if (newItems < 0)
                            {
                                // if filtering new list can be shorter than the current
                                msgsListView.setSelection(msgsListView.getCount() - 1);
                            }
                            else
                            {
                                // With lastCount 10 and two new messages, the count is 13,
                                // newCount is 12 and newItems is 2, so newIndex = 12 - 2 = 10;
                                // that is within 0..11, so row 10, the last message before the
                                // load, is selected.
                                int newIndex = (msgsListView.getCount() - 1) - newItems;

                                if (newIndex > newCount - 1)
                                    newIndex = newCount - 1;

                                if (newIndex < 0)
                                    newIndex = 0;

                                msgsListView.setSelection(newIndex);
                            }
                        }
                    }

                    // Any count above 1 means at least one message besides the header row.
                    noMsgsView.setVisibility(View.GONE);
                }
                else
                {
                    noMsgsView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
