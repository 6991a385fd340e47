/*
 * Describes which attributes orders and stops are expected to carry, together with a version,
 * active and dirty flags, and order and stop limits. Subclasses supply the definition groups
 * through createOrderParams and createStopParams, which the constructor calls; fromJson builds
 * such a subclass from a JSON snapshot. The definitions are used to pick the attributes flagged as
 * quick-info showable and to check that an order and all its stops carry exactly the defined tags
 * with matching types.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.JsonMapper;

import org.json.simple.JSONObject;

public abstract class SyncSnapshot {

    /* OPERATIONAL PARAMS */
    private String version;
    private boolean active;

    /* CONSTRAINTS */
    private int orderLimit;
    private int stopLimit;

    /* DEFINITIONS */
    private boolean dirty;
    private ItemGroup<AttributeEx> orderParams;
    private ItemGroup<AttributeEx> stopParams;

    /* CONSTRUCTOR */
    public SyncSnapshot() {
        // These empty groups are immediately replaced by the factory results; the limits default
        // to 2 and 1 until the setters change them.
        this.orderParams = new ItemGroup<AttributeEx>();
        this.stopParams = new ItemGroup<AttributeEx>();
        this.orderLimit = 2;
        this.stopLimit = 1;

        // Fill out definitions in advance automatically
        this.orderParams = createOrderParams();
        // The factories run during base construction, before a subclass's own field initialisers,
        // so an override must not rely on fields its own class initialises.
        this.stopParams = createStopParams();
    }


    /* ACCESS SHAPSHOT DEFINITIONS */
    public AttributeEx getOrderParam(String tag) {
        return orderParams.findItemByTag(tag);
    }

    public AttributeEx getStopParam(String tag) {
        return stopParams.findItemByTag(tag);
    }

    /* FILTER THE ORDER - SHOWABLE PARAMS ONLY FLAGGED */
    public List<Attribute> getShowableOrderParams(OrderRoute order) {
        return collectShowable(order.getAttributes(), BehaviorFlag.SYSTEM_PARAM_ORDER_QUICK_INFO_SHOWABLE, orderParams);
    }

    public List<Attribute> getShowableStopParams(DeliveryStop stop) {
        return collectShowable(stop.getParams(), BehaviorFlag.SYSTEM_PARAM_ORDER_QUICK_INFO_SHOWABLE, this.stopParams);
    }

    /**
     * Walks the definitions in order, keeps each one whose system params contain the flag's code,
     * and adds the attribute with that tag from params; flagged tags that params lacks are
     * skipped.
     */
    private static List<Attribute> collectShowable(ItemGroup<Attribute> params, BehaviorFlag flag, ItemGroup<AttributeEx> definitions) {
        List<Attribute> showed = new ArrayList<Attribute>();

        List<AttributeEx> flagged = definitions.getItems();
        for (AttributeEx flaggedParam : flagged) {
            if (flaggedParam.getSystemParams().hasKey(flag.code)) {
                Attribute atr = params.findItemByTag(flaggedParam.getTag());
                if (atr != null)
                    showed.add(atr);
            }
        }

        return showed;
    }


    /* MATCH PARAMS AGAINST SNAPSHOT */

    public boolean matchesOrder(OrderRoute order, boolean ignoreFlagged) {
        // The order's attributes are checked against the order definitions, then each stop against
        // the stop definitions; the first mismatch returns false.
        if (!matchesParams(order.getAttributes(), orderParams, ignoreFlagged))
            return false;

        for (DeliveryStop stop : order.getStops()) {
            if (!matchesParams(stop.getParams(), stopParams, ignoreFlagged))
                return false;
        }

        return true;
    }

    private boolean matchesParams(ItemGroup<? extends Attribute> params, ItemGroup<? extends Attribute> definitions, boolean ignoreFlaged) {
        // Checks both directions: every attribute needs a definition of the same type, and every
        // definition needs an attribute of the same type, so extra and missing tags both fail.
        // With ignoreFlaged, hidden entries are skipped on either side; the hidden problem_mark
        // written by LocationHelper passes only then, unless it is also defined with the same
        // type.
        for (Attribute atr : params.getItems()) {
            if (atr.isHidden() && ignoreFlaged)
                continue;

            Attribute def = definitions.findItemByTag(atr.getTag());
            if (def == null)
                return false;

            if (def.getType() != atr.getType())
                return false;
        }

        for (Attribute def : definitions.getItems()) {
            if (def.isHidden() && ignoreFlaged)
                continue;

            Attribute atr = params.findItemByTag(def.getTag());
            if (atr == null)
                return false;

            if (atr.getType() != def.getType())
                return false;
        }

        return true;
    }


    /* CREATE FROM JSON */
    public static SyncSnapshot fromJson(JSONObject shot) {
        // cr, mp, p1 and p2 are cast and unboxed, so each must be present as a Boolean or a Long
        // (json-simple yields integers as Long); ve may be absent.
        String version = (String) shot.get("ve");
        Boolean active = (Boolean) shot.get("cr");
        Long orderLimit = (Long) shot.get("p1");
        Long stopLimit = (Long) shot.get("p2");
        Boolean dirty = (Boolean) shot.get("mp");

        // oa and pa hold the order and stop definition groups; they are final so the anonymous
        // subclass can return them.
        final ItemGroup<AttributeEx> orderItems = JsonMapper.jsonToExtendedItemGroup((JSONObject) shot
                .get("oa"));
        final ItemGroup<AttributeEx> stopItems = JsonMapper.jsonToExtendedItemGroup((JSONObject) shot
                .get("pa"));

        SyncSnapshot snapshot = new SyncSnapshot() {

            @Override
            public ItemGroup<AttributeEx> createStopParams() {
                return stopItems;
            }

            @Override
            public ItemGroup<AttributeEx> createOrderParams() {
                return orderItems;
            }

        };

        snapshot.setVersion(version);
        snapshot.setActive(active);
        snapshot.setDirty(dirty);
        // The JSON limits replace the defaults of 2 and 1; intValue narrows any value outside int
        // range.
        snapshot.setOrderLimit(orderLimit.intValue());
        snapshot.setStopLimit(stopLimit.intValue());

        return snapshot;
    }

    /* SETTERS & GETTERS */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ItemGroup<AttributeEx> getOrderParams() {
        return orderParams;
    }

    public ItemGroup<AttributeEx> getStopParams() {
        return stopParams;
    }

    public void setOrderLimit(int orderLimit) {
        this.orderLimit = orderLimit;
    }

    public void setStopLimit(int stopLimit) {
        this.stopLimit = stopLimit;
    }

    /* DEFINITION FACTORY */
    public abstract ItemGroup<AttributeEx> createOrderParams();

    public abstract ItemGroup<AttributeEx> createStopParams();

}
