package msc.loctracker.config;

public enum BehaviorFlag {

    // Order info can be briefed in a list
    SYSTEM_PARAM_ORDER_QUICK_INFO_SHOWABLE("so1"),
    BEHAVIOR_LOGIST_EDIT_DISABLED("ob1"),
    BEHAVIOR_TABLET_EDIT_ENABLED("ob2"),
    BEHAVIOR_TABLET_EDIT_REQUIRED("ob3"),
    ;

    /**
     * Looked up as a key in an attribute definition's system params, as in
     * SyncSnapshot.collectShowable.
     */
    public final String code; // object code

    BehaviorFlag(String code) {
        this.code = code;
    }
}
