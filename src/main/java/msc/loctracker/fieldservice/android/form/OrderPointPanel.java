/*
 * Builds the Android view of one order route as a form and copies the form's edited values back
 * into the order. A factory method picks a ViewMode, and the constructor then builds everything
 * once. The order-attribute cells go first and each stop's block follows. Every FormCell created
 * along the way is stored in itemViews under a running index. The cells share one Bundle, whose
 * keys are a cell's position as a string, plus that key with a trailing underscore for a companion
 * value. syncToOrder and the validators later read that same bundle back through findItemView, so
 * they work only on cells that were actually built.
 */
package msc.loctracker.fieldservice.android.form;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import msc.loctracker.client.Client;
import msc.loctracker.config.BehaviorFlag;
import msc.loctracker.config.DeliveryStop;
import msc.loctracker.config.OrderRoute;
import msc.loctracker.config.OrderStatus;
import msc.loctracker.config.OrderTag;
import msc.loctracker.config.SyncSnapshot;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.orders.OrderItemViews;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.AttributeType;
import msc.loctracker.json.SyncStatus;

public class OrderPointPanel {

    /**
     * The FULL variants show every stop of the order. COMPACT_VIEW and COMPACT_EDIT show only the
     * selected stop when one is given; the EDIT variants are the ones isEditMode treats as
     * editable.
     */
    public static enum ViewMode {
        COMPACT_VIEW,
        COMPACT_EDIT,
        COMPACT_VIEW_FULL,
        COMPACT_EDIT_FULL;

        /**
         * Returns null for any name that is not a constant, including null, because valueOf throws
         * and the exception is swallowed.
         */
        public static ViewMode parse(String value) {
            try {
                return ViewMode.valueOf(value);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Set once by the factory method and read while building, so changing it afterwards does not
     * rebuild the layout.
     */
    private ViewMode mode;
    private OrderRoute order;
    private SyncSnapshot ordersTemplate;
    private LinearLayout root;
    /**
     * Shared form state: cells receive this bundle, and readField/validateField read it under the
     * key "" + cell position, with a companion value under that key plus "_".
     */
    private Bundle values;
    private RecordListener listener;
    private CellActionListener eventListener;

    /**
     * Index-to-cell map filled in creation order; the index is itemViews.size() at creation, so
     * order-attribute cells take 0..n-1 and stop cells continue from n.
     */
    private Map<Integer, FormCell> itemViews;

    /**
     * Read only by validateField's required check, which runs when this is false; it defaults to
     * false until setEditable is called.
     */
    private boolean editable;

    private OrderPointPanel(OrderRoute order, DeliveryStop stop, Context context,
            SyncSnapshot ordersTemplate, Bundle values,
            RecordListener listener, CellActionListener eventListener,
            ViewMode mode
    ) {

        this.order = order;
        this.ordersTemplate = ordersTemplate;
        this.mode = mode;
        // A fresh bundle receives the caller's mappings through putAll, so later writes into
        // this.values do not land in the caller's bundle.
        this.values = new Bundle();

        if (values != null) {
            this.values.putAll(values);
        }

        // A null listener is replaced by a no-op one, so the click handlers in buildActions can
        // call it without null checks.
        if (listener == null) {
            this.listener = new RecordListener() {
                @Override
                public void onRecordOpened(DeliveryStop stop) {
                }

                @Override
                public void onRecordClosed(DeliveryStop stop) {
                }
            };
        } else {
            this.listener = listener;
        }

        // Same reasoning as above for cell events: FormCellFactory always receives a non-null
        // listener.
        if (eventListener == null) {
            this.eventListener = new CellActionListener() {

                @Override
                public void onSignatureViewed(FormCell cell) {
                }

                @Override
                public void onSignatureAdded(FormCell cell) {
                }

                @Override
                public void onBarcodeScanned(FormCell cell) {
                }

                @Override
                public void onImageAdded(FormCell cell) {
                }

                @Override
                public void onImageViewed(FormCell cell) {
                }

            };
        } else {
            this.eventListener = eventListener;
        }

        // This must stay last: buildLayout reads order, ordersTemplate, mode and both listeners,
        // which are assigned above.
        this.root = buildLayout(stop, context);
    }

    /**
     * Shows the order fields read-only and, when stop is non-null, only that stop's block.
     */
    public static OrderPointPanel createCompactView(OrderRoute order, DeliveryStop stop, Context context,
            SyncSnapshot ordersTemplate, Bundle values,
            RecordListener listener, CellActionListener eventListener
    ) {

        return new OrderPointPanel(order, stop,
                context, ordersTemplate, values, listener, eventListener, ViewMode.COMPACT_VIEW);
    }

    /**
     * Edit mode limited to the given stop; a field is still editable only if its template carries
     * the tablet-edit flag.
     */
    public static OrderPointPanel createCompactEdit(OrderRoute order, DeliveryStop stop, Context context,
            SyncSnapshot ordersTemplate, Bundle values,
            RecordListener listener, CellActionListener eventListener
    ) {

        return new OrderPointPanel(order, stop,
                context, ordersTemplate, values, listener, eventListener, ViewMode.COMPACT_EDIT);
    }

    /**
     * Read-only view of every stop, whatever stop is passed.
     */
    public static OrderPointPanel createCompactViewFull(OrderRoute order, DeliveryStop stop, Context context,
            SyncSnapshot ordersTemplate, Bundle values,
            RecordListener listener, CellActionListener eventListener
    ) {

        return new OrderPointPanel(order, stop,
                context, ordersTemplate, values, listener, eventListener, ViewMode.COMPACT_VIEW_FULL);
    }

    /**
     * Editable view of every stop; the stop argument affects nothing besides being passed on.
     */
    public static OrderPointPanel createCompactEditFull(OrderRoute order, DeliveryStop stop, Context context,
            SyncSnapshot ordersTemplate, Bundle values,
            RecordListener listener, CellActionListener eventListener
    ) {

        return new OrderPointPanel(order, stop,
                context, ordersTemplate, values, listener, eventListener, ViewMode.COMPACT_EDIT_FULL);
    }

    public LinearLayout getView() {
        return root;
    }

    /**
     * Returns the live internal bundle rather than a copy, so values written by the cells are
     * visible to the caller.
     */
    public Bundle getValues() {
        return this.values;
    }

    /**
     * Runs from the constructor and resets itemViews, so calling it again would orphan the cells
     * already indexed.
     */
    private LinearLayout buildLayout(DeliveryStop selected, Context context) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        itemViews = new HashMap<Integer, FormCell>();

        // Either branch adds the order-attribute table first and the stop table second, which is
        // what gives order cells the lowest itemViews indexes.
        if (order.getStops().size() > 1) {
            //Attribute section 1
            layout.addView(buildFieldRows(order, context, ordersTemplate, this.values, eventListener));

            //point section 2
            layout.addView(buildPointRows(order.getStops(), selected, order, context, ordersTemplate, this.values, listener, eventListener));

        } else {

            //Attribute section
            layout.addView(buildFieldRows(order, context, ordersTemplate, this.values, eventListener));

            //point section
            layout.addView(buildPointRows(order.getStops(), selected, order, context, ordersTemplate, this.values, listener, eventListener));
        }

        return layout;
    }

    /**
     * Standalone placeholder that fills its parent with one centered message; it is not tied to
     * any panel instance.
     */
    public static LinearLayout createDisabledView(Context context) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        TextView mandatoryLabel = new TextView(context);
        mandatoryLabel.setText(context.getString(R.string.order_edit_disabled));
        mandatoryLabel.setLayoutParams(new TableRow.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        mandatoryLabel.setGravity(Gravity.CENTER);
        layout.addView(mandatoryLabel);

        return layout;
    }

    /**
     * Draws a 2-pixel gray line with 6 pixels of margin above and below; the values are raw
     * pixels, not density-independent units.
     */
    private void addSeparator(ViewGroup base, Context context) {
        LinearLayout sepView = new LinearLayout(context);
        TableLayout.LayoutParams c_params = new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                2
        );
        c_params.setMargins(0, 6, 0, 6);
        sepView.setLayoutParams(c_params);
        sepView.setBackgroundColor(context.getResources().getColor(R.color.background_gray2));

        base.addView(sepView);
    }

    /**
     * Section title: a 2-pixel gray line with a 20-pixel top margin, plus a bold, upper-cased
     * label added after it and centered horizontally with its own background color.
     */
    private void addHeader(ViewGroup base, Context context, String label) {
        RelativeLayout headerPanel = new RelativeLayout(context);
        RelativeLayout.LayoutParams p_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        headerPanel.setLayoutParams(p_params);

        LinearLayout sepView = new LinearLayout(context);
        RelativeLayout.LayoutParams c_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                2
        );
        c_params.setMargins(0, 20, 20, 0);
        sepView.setLayoutParams(c_params);
        sepView.setBackgroundColor(context.getResources().getColor(R.color.background_gray2));

        headerPanel.addView(sepView);

        TextView sep_label = new TextView(context);
        sep_label.setText(label);
        sep_label.setTypeface(sep_label.getTypeface(), Typeface.BOLD);
        sep_label.setTextColor(context.getResources().getColor(R.color.text_light));
        sep_label.setAllCaps(true);
        RelativeLayout.LayoutParams lab_params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        lab_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        sep_label.setLayoutParams(lab_params);

        sep_label.setBackgroundColor(context.getResources().getColor(R.color.background_gray3));
        headerPanel.addView(sep_label);
        base.addView(headerPanel);
    }

    /**
     * Two borderless buttons for one stop: the location icon calls onRecordOpened and the
     * directions icon calls onRecordClosed, each with the stop captured here.
     */
    private LinearLayout buildActions(Context context, final DeliveryStop stop, final RecordListener listener) {
        LinearLayout actionButtons = new LinearLayout(context);

        ImageButton ptButton = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);
        ptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRecordOpened(stop);
            }
        });
        ptButton.setImageResource(R.drawable.ic_action_location_found);
        ptButton.setPadding(16, 16, 16, 16);

        ImageButton navButton = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);

        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRecordClosed(stop);
            }
        });
        navButton.setImageResource(R.drawable.ic_action_directions);
        navButton.setPadding(16, 16, 16, 16);

        actionButtons.addView(ptButton);
        actionButtons.addView(navButton);
        return actionButtons;
    }

    /**
     * For each visible stop, emits a header or separator, then a client/description row with
     * action buttons, an optional tags row, a status row, and one cell per stop parameter from the
     * template.
     */
    private LinearLayout buildPointRows(List<DeliveryStop> points, DeliveryStop selected,
            OrderRoute order,
            Context context,
            SyncSnapshot ordersTemplate,
            Bundle values,
            RecordListener listener,
            CellActionListener eventListener) {

        TableLayout layout = new TableLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        // Lets both columns shrink so long addresses or values wrap instead of pushing the row off
        // screen.
        layout.setColumnShrinkable(0, true);
        layout.setColumnShrinkable(1, true);

        int i = 0;
        for (DeliveryStop stop : points) {
            // The counter is incremented before any skip, so numbering follows the full list:
            // showing only the third of four stops gives the title "3/4".
            i++;

            if (selected != null) {
                // Compares by reference, so selected must be the same object found in
                // order.getStops() to count as chosen.
                if (selected != stop) {
                    if (mode == ViewMode.COMPACT_EDIT) {
                        continue;
                    } else if (mode == ViewMode.COMPACT_VIEW) {
                        continue;
                    }
                }
            }

            // Stops of a multi-stop order get a numbered title, and a single stop gets only a
            // plain line.
            if (order.hasMultipleStops()) {
                addHeader(layout, context, context.getString(R.string.order_pt_title) + " " + i + "/" + points.size());
            } else {
                addSeparator(layout, context);
            }

            LinearLayout headerPanel = new LinearLayout(context);
            headerPanel.setOrientation(LinearLayout.HORIZONTAL);
            TableRow.LayoutParams tp_params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT
            );
            tp_params.setMargins(4, 4, 16, 4);
            headerPanel.setLayoutParams(tp_params);

            // With a client, the text is the bold name followed by the full address, parsed as
            // HTML; without one, the stop's own description is shown as plain text.
            Client client = stop.getLocation();
            if (client != null) {
                TextView cName = new TextView(context);
                cName.setText(Html.fromHtml("<b>" + client.getName() + "</b>. "
                        + client.getAddress().getFullAddress()));
                cName.setLayoutParams(new TableRow.LayoutParams(
                        0,
                        LayoutParams.WRAP_CONTENT, 1f
                ));
                headerPanel.addView(cName);
            } else {
                TextView cName = new TextView(context);
                cName.setText(stop.getDescription());
                cName.setLayoutParams(new TableRow.LayoutParams(
                        0,
                        LayoutParams.WRAP_CONTENT, 1f
                ));
                headerPanel.addView(cName);
            }

            LinearLayout actionButtons = buildActions(context, stop, listener);
            headerPanel.setLayoutParams(new TableRow.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1f
            ));
            headerPanel.addView(actionButtons);

            layout.addView(headerPanel);

            TableRow tp_layout = new TableRow(context);
            tp_layout.setOrientation(LinearLayout.VERTICAL);
            tp_layout.setLayoutParams(new TableLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            ));

            // The tags row is added only when the stop has at least one tag; otherwise an empty
            // TableRow is still appended below.
            if ((stop.getTags() != null) && (!stop.getTags().isEmpty())) {
                TextView pTrx = new TextView(context);
                pTrx.setTextColor(context.getResources().getColor(R.color.text_light));
                pTrx.setText(context.getString(R.string.order_pt_action));
                TableRow.LayoutParams ltp_params = new TableRow.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                );
                ltp_params.setMargins(4, 4, 16, 4);
                pTrx.setLayoutParams(ltp_params);
                tp_layout.addView(pTrx);

                TextView trxValue = new TextView(context);
                trxValue.setText(
                        Html.fromHtml(actionLabels(stop.getTags(), context))
                );
                trxValue.setLayoutParams(new TableRow.LayoutParams(
                        0,
                        LayoutParams.WRAP_CONTENT, 1f
                ));
                tp_layout.addView(trxValue);
            }

            layout.addView(tp_layout);

            tp_layout = new TableRow(context);
            tp_layout.setOrientation(LinearLayout.VERTICAL);
            tp_layout.setLayoutParams(new TableLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            ));

            TextView pStatus = new TextView(context);
            pStatus.setTextColor(context.getResources().getColor(R.color.text_light));
            pStatus.setText(context.getString(R.string.order_pt_status));
            TableRow.LayoutParams ltp_params = new TableRow.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            ltp_params.setMargins(4, 4, 16, 16);
            pStatus.setLayoutParams(ltp_params);
            tp_layout.addView(pStatus);

            TextView stValue = new TextView(context);
            // The colour resource is resolved to an int and placed into a font tag, so the status
            // text is tinted by status; the false argument is passed through to OrderItemViews
            // unchanged.
            String pt_label = "<font color="
                    + context.getResources().getColor(OrderItemViews.getNoLogistStatusColor(stop.getStatus(), false))
                    + ">" + statusLabel(stop.getStatus()) + "</font>";

            // A stop with a problem gets a second red segment after the status text, e.g. "Visited
            // Problem!".
            if (stop.hasProblem()) {
                pt_label += "<font color="
                        + context.getResources().getColor(R.color.status_problem_red)
                        + ">  "
                        + context.getString(R.string.order_pt_status_problem)
                        + "!</font>";
            }

            stValue.setText(
                    Html.fromHtml(pt_label)
            );

            stValue.setLayoutParams(new TableRow.LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT, 1f
            ));
            tp_layout.addView(stValue);


            layout.addView(tp_layout);

            // Iterates the template's stop parameters, not the stop's own, so every stop shows the
            // same field list in template order.
            for (AttributeEx pEx : ordersTemplate.getStopParams().getItems()) {
                Attribute attr = stop.getParams().findItemByTag(pEx.getTag());
                boolean isEditable = isEditMode();

                // A field becomes editable only when both hold: the panel is in an edit mode and
                // the template's behaviour params set the tablet-edit flag to true; a missing flag
                // counts as false.
                if (isEditable) {
                    isEditable = pEx
                            .getBehaviorParams()
                            .getBoolean(
                                    BehaviorFlag.BEHAVIOR_TABLET_EDIT_ENABLED.code,
                                    false);
                }

                // A stop without this attribute gets a placeholder built from the template and
                // always read-only; syncToOrder and getPointErrors walk the stop's own params, so
                // they never visit such a placeholder.
                if (attr == null) {
                    isEditable = false;
                    attr = new Attribute(pEx, false);
                }

                int index = itemViews.size();

                FormCell cell = FormCellFactory.createCell(attr, pEx, context,
                        values, index, isEditable, eventListener);

                // When the factory returns null, nothing is stored and itemViews.size() stays the
                // same, so the next cell reuses that index.
                if (cell != null) {
                    itemViews.put(index, cell);

                    layout.addView(cell.getView());
                }
            }
        }

        return layout;
    }

    /**
     * Builds one cell per order parameter in the template, using the same editability and
     * placeholder rules as the stop fields, and indexes them before any stop cell.
     */
    private LinearLayout buildFieldRows(OrderRoute order,
            Context context,
            SyncSnapshot ordersTemplate,
            Bundle values,
            CellActionListener eventListener) {

        TableLayout layout = new TableLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        layout.setColumnShrinkable(0, true);
        layout.setColumnShrinkable(1, true);

        for (AttributeEx pEx : ordersTemplate.getOrderParams().getItems()) {

            Attribute param = order.getAttributes().findItemByTag(pEx.getTag());

            boolean isEditable = isEditMode();

            AttributeEx ex = pEx;
            if (isEditable) {
                if ((ex != null)
                        && (ex.getBehaviorParams().getBoolean(
                                BehaviorFlag.BEHAVIOR_TABLET_EDIT_ENABLED.code, false))) {
                    isEditable = true;
                } else {
                    isEditable = false;
                }
            }

            // Template fields missing from the order still appear, read-only, backed by a new
            // Attribute the order itself does not hold.
            if (param == null) {
                isEditable = false;
                param = new Attribute(pEx, false);
            }

            int index = itemViews.size();

            FormCell cell = FormCellFactory.createCell(param, pEx,
                    context, values, index, isEditable, eventListener);

            if (cell != null) {
                itemViews.put(index, cell);

                layout.addView(cell.getView());
            }
        }

        return layout;
    }

    /**
     * Looks up by creation index; it returns null for an index no cell was created for.
     */
    public FormCell getItemView(int i) {
        return itemViews.get(i);
    }

    /**
     * Matches by reference: the cell's getAttribute() must be the same Attribute instance. An equal
     * attribute from another object finds nothing and yields null.
     */
    public FormCell findItemView(Attribute tag) {
        // Linear scan over all cells, so each lookup costs O(cells) and the sync and validation
        // loops are quadratic in field count.
        for (Integer key : itemViews.keySet()) {
            if (itemViews.get(key).getAttribute() == tag) {
                return itemViews.get(key);
            }
        }

        return null;
    }

    public boolean isEditMode() {
        return (mode == ViewMode.COMPACT_EDIT_FULL)
                || (mode == ViewMode.COMPACT_EDIT);
    }

    /**
     * Resolves text through the application-wide context rather than a caller's context; statuses
     * not listed return null, and a null status throws from the switch.
     */
    public static String statusLabel(OrderStatus status) {
        switch (status) {
            case NOT_ASSIGNED:
                return ApplicationContextHandler.getInstance().getString(R.string.order_pt_status_new);
            case IN_PROGRESS_NOW:
                return ApplicationContextHandler.getInstance().getString(R.string.order_pt_status_in_progress_now);
            case PENDING:
                return ApplicationContextHandler.getInstance().getString(R.string.order_pt_status_in_progress);
            case VISITED:
                return ApplicationContextHandler.getInstance().getString(R.string.order_pt_status_visited);
            case CANCELED:
                return ApplicationContextHandler.getInstance().getString(R.string.order_pt_status_canceled);
            case REJECTED:
                return ApplicationContextHandler.getInstance().getString(R.string.order_pt_status_rejected);
            default:
                return null;
        }
    }

    /**
     * Joins the labels of recognised tags with ", ", each coloured with the same font colour; e.g.
     * {PARCEL_LOAD, PARCEL_UNLOAD} gives "load, unload" in the set's iteration order. Other tags
     * are skipped, and no recognised tag gives "".
     */
    public static String actionLabels(Set<OrderTag> actions, Context context) {
        StringBuilder labelBuilder = new StringBuilder();

        for (OrderTag action : actions) {

            String actionLabel = null;

            switch (action) {
                case PARCEL_LOAD:
                    actionLabel = "<font color="
                            + context.getResources().getColor(R.color.text_magneta)
                            + ">"
                            + context.getString(R.string.order_pt_action_load)
                            + "</font>";
                    break;
                case PARCEL_UNLOAD:
                    actionLabel = "<font color="
                            + context.getResources().getColor(R.color.text_magneta)
                            + ">"
                            + context.getString(R.string.order_pt_action_unload)
                            + "</font>";
                    break;
            }

            if (actionLabel != null) {

                if (labelBuilder.length() > 0) {
                    labelBuilder.append(", ");
                }

                labelBuilder.append(actionLabel);
            }
        }

        return labelBuilder.toString();
    }

    /**
     * Checks the order fields first and then each stop in order; stops that were not shown have no
     * cells, so they add nothing.
     */
    public List<String> getAllErrors() {
        List<String> errors = new ArrayList<String>();

        errors.addAll(getOrderErrors());

        for (DeliveryStop stop : order.getStops()) {
            errors.addAll(getPointErrors(stop));
        }

        return errors;
    }

    /**
     * Writes bundle values into the panel's order attributes and marks each changed attribute
     * OUT_OF_SYNCH. When dstOrder is given, each value is mirrored into the attribute with the
     * same tag there, and into the stop with the same synch id.
     */
    public List<String> syncToOrder(OrderRoute dstOrder) {
        List<String> errors = new ArrayList<String>();
        // serialize order attributes
        for (Attribute param : order.getAttributes().getItems()) {
            FormCell itemView = findItemView(param);
            if (itemView != null) {
                // A field whose key is missing from the bundle is left untouched and not marked,
                // so only values some cell has stored are synced.
                if (!readField(param, "" + itemView.getPosition(), this.values)) {
                    continue;
                }

                param.setStatus(SyncStatus.OUT_OF_SYNCH);

                if (dstOrder != null) {
                    Attribute pParam = dstOrder.getAttributes().findItemByTag(param.getTag());
                    if (pParam != null) {
                        // The data and system-params references are handed over as they are, so
                        // after this call the source and destination attributes hold the same
                        // objects.
                        pParam.setData(param.getData());
                        pParam.setSystemParams(param.getSystemParams());
                        pParam.setStatus(SyncStatus.OUT_OF_SYNCH);
                    }
                }
            }
        }

        for (DeliveryStop stop : order.getStops()) {
            DeliveryStop dstStop = null;

            if (dstOrder != null) {
                // Stops are matched by synch id; with no match, the panel's stop is still updated
                // and nothing is mirrored.
                dstStop = dstOrder.findStop(stop.getSynchId());
            }

            for (Attribute param : stop.getParams().getItems()) {
                FormCell itemView = findItemView(param);

                if (itemView != null) {
                    if (!readField(param, "" + itemView.getPosition(), this.values)) {
                        continue;
                    }

                    param.setStatus(SyncStatus.OUT_OF_SYNCH);

                    if (dstStop != null) {
                        Attribute pParam = dstStop.getParams().findItemByTag(param.getTag());
                        if (pParam != null) {
                            pParam.setData(param.getData());
                            pParam.setSystemParams(param.getSystemParams());
                            pParam.setStatus(SyncStatus.OUT_OF_SYNCH);
                        }
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Validates only order attributes that have a cell, each against its template entry looked up
     * by tag.
     */
    public List<String> getOrderErrors() {
        List<String> errors = new ArrayList<String>();

        for (Attribute param : order.getAttributes().getItems()) {
            FormCell itemView = findItemView(param);
            if (itemView != null) {
                String error = validateField(param, "" + itemView.getPosition(), this.values,
                        ordersTemplate.getOrderParam(param.getTag()), editable);
                if (error != null) {
                    errors.add(error);
                }
            }
        }

        return errors;
    }

    public List<String> getPointErrors(DeliveryStop stop) {
        List<String> errors = new ArrayList<String>();

        // A null stop yields an empty list rather than an exception.
        if (stop == null) {
            return errors;
        }

        for (Attribute param : stop.getParams().getItems()) {
            FormCell itemView = findItemView(param);
            if (itemView != null) {
                String error = validateField(param, "" + itemView.getPosition(), this.values,
                        ordersTemplate.getStopParam(param.getTag()), editable);
                if (error != null) {
                    errors.add(error);
                }
            }
        }

        return errors;
    }

    /**
     * Returns false without touching param when the bundle lacks the key, and true after storing
     * readValue's result. SELECT_ONE and BARCODE fields also copy the companion value stored under
     * key + "_" into system params.
     */
    private static boolean readField(Attribute param, String tag, Bundle v) {
        if (v.containsKey(tag)) {
            param.setData(readValue(param, tag, v));

            // the companion value of a field is stored under its key with a trailing underscore
            if (param.getType() == AttributeType.SELECT_ONE) {
                // The cast requires the companion to be a String or absent; any other stored type
                // throws ClassCastException here.
                param.getSystemParams().put("md_sito", (Object) (String) v.get(tag + "_"));
            } else if (param.getType() == AttributeType.BARCODE) {
                param.getSystemParams().put("md_bt", v.get(tag + "_"));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the chosen value is the literal "OTHER", clears md_sito as a side effect. It then
     * reports a required-field error only if the companion key exists and holds a blank, non-null
     * string; a missing key or null companion passes.
     */
    private static String checkOther(Attribute param, String tag, Bundle v, String value) {
        String data = null;
        String error = null;

        if ((value != null) && (value.toString().equals("OTHER"))) {
            param.getSystemParams().put("md_sito", (String) null);

            if (v.containsKey(tag + "_")) {
                data = (String) v.get(tag + "_");

                if ((data != null) && (TextUtils.isEmpty(data.trim()))) {
                    error = param.getLabel() + " " + ApplicationContextHandler.getInstance().getString(R.string.order_update_error_required);
                }
            }

        }

        return error;
    }

    /**
     * Returns the first error message or null. Fields without a template entry, hidden fields, or
     * fields without the tablet-edit flag are never validated.
     */
    private static String validateField(Attribute param, String tag, Bundle v, AttributeEx pEx, boolean editable) {
        if (pEx == null) {
            return null;
        }

        boolean isEditable = (!pEx.isHidden())
                && pEx.getBehaviorParams().getBoolean(
                        BehaviorFlag.BEHAVIOR_TABLET_EDIT_ENABLED.code, false);

        Object data = null;
        String error = null;

        if (isEditable) {

            // Bundle values take priority whenever the key exists; the attribute's stored data is
            // used only when it is non-null and the bundle has no entry.
            if (param.getData() == null) {
                data = readValue(param, tag, v);
            } else if (v.containsKey(tag)) {
                data = readValue(param, tag, v);
            } else {
                data = param.getData();
            }

            // The required check runs only while the panel's editable flag is false. Note that a
            // missing NUMERIC key reads as 0.0 through Bundle.getDouble's default, so such a field
            // never counts as missing.
            if (!editable) {
                if (pEx.isRequired() && (data == null)) {
                    error = pEx.getLabel() + " " + ApplicationContextHandler.getInstance().getString(R.string.order_update_error_required);
                    return error;
                }
            }

            if (data != null) {
                // Runs even for non-select types, but checkOther acts only when the value's text
                // is exactly "OTHER".
                error = checkOther(param, tag, v, data.toString());
                if (error != null) {
                    return error;
                } else {
                    return null;
                }
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Picks the Bundle getter by attribute type: TEXT, DATE, IMAGE, SELECT_ONE, BARCODE and
     * SIGNATURE use getString, NUMERIC uses getDouble, BOOLEAN uses getBoolean, and ATTRIBUTE and
     * ENTITY use getLong. Any other type yields null.
     */
    private static Object readValue(Attribute param, String tag, Bundle v) {
        Object data = null;
        switch (param.getType()) {
            case NUMERIC:
                data = v.getDouble(tag);
                break;
            case TEXT:
                data = v.getString(tag);
                break;
            case BOOLEAN:
                data = v.getBoolean(tag) ? true : false;
                break;
            case DATE:
                data = v.getString(tag);
                break;
            case IMAGE:
                data = v.getString(tag);
                break;
            case ATTRIBUTE:
                data = v.getLong(tag);
                break;
            case ENTITY:
                data = v.getLong(tag);
                break;
            case SELECT_ONE:
                data = v.getString(tag);
                break;
            case BARCODE:
                data = v.getString(tag);
                break;
            case SIGNATURE:
                data = v.getString(tag);
                break;
        }

        // A value whose text is empty becomes null, so "" counts as no value. A boolean false
        // ("false") or a numeric 0.0 ("0.0") is kept.
        return data == null ? null : (data.toString().isEmpty() ? null : data);
    }

    /**
     * Affects only later validation calls, not which cells were built editable.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
