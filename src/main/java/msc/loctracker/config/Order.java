/*
 * Holds the header data of an order: identifiers, owner and number, task status, display mode,
 * integration source, sync state, lifecycle dates, a comment and a JSON parameter bag. It is built
 * either field by field, as OrderParser does, or from another Order through the copy constructor,
 * which OrderRoute uses to wrap a parsed header. Apart from its accessors and toString, it
 * computes nothing.
 */
package msc.loctracker.config;

import java.util.Date;

import msc.loctracker.json.JsonParams;

public class Order {

    /* ORDERETS IDENTIFIERS */
    private long id;
    /**
     * synchId comes from the "si" key in OrderParser and is -1 when that key is absent.
     */
    private long synchId;

    /* ORDER DESCRIPTION */
    private String owner;
    private String number;
    private String reference;

    private TaskStatus status;
    private TaskDisplayMode type;
    private IntegrationSource details;


    /*DATES & STATUS*/
    private Date statusChanged;
    private Date created;
    private Date updated;
    private Date deleted;


    /* SERVICE */
    private String comment;

    /* SUPER ~ METADATA */
    private SyncStatus synchState;
    private long gpsClientId;
    private JsonParams params;


    /**
     * Stores every argument as given; dates and params may be null, and OrderParser passes null
     * for reference, type, details, comment and params.
     */
    public Order(long id, long synchId, long gpsClientId,
                 String owner, String number, String reference,
                 TaskStatus status, TaskDisplayMode type, IntegrationSource details, SyncStatus synchState,
                 Date statusChanged, Date created, Date updated, Date deleted,
                 String comment, JsonParams params) {
        super();
        this.id = id;
        this.gpsClientId = gpsClientId;

        this.synchId = synchId;
        this.owner = owner;
        this.number = number;
        this.reference = reference;
        this.status = status;
        this.type = type;
        this.details = details;
        this.synchState = synchState;

        this.statusChanged = statusChanged;
        this.created = created;
        this.updated = updated;
        this.deleted = deleted;

        this.comment = comment;
        this.params = params;
    }

    /**
     * Shallow copy: the template's Date objects and JsonParams are shared, not duplicated, so
     * mutating one through either order affects both.
     */
    public Order(Order template) {
        super();
        this.id = template.id;
        this.gpsClientId = template.gpsClientId;

        this.synchId = template.synchId;
        this.owner = template.owner;
        this.number = template.number;
        this.reference = template.reference;
        this.status = template.status;
        this.synchState = template.synchState;

        this.statusChanged = template.statusChanged;
        this.created = template.created;
        this.updated = template.updated;
        this.deleted = template.deleted;

        if (template.params != null)
            this.params = template.params;
        this.comment = template.comment;

        this.type = template.type;
        this.details = template.details;
    }

    public long getId() {
        return id;
    }

    /**
     * Lets a caller replace the -1 placeholder id that OrderParser assigns.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getSynchId() {
        return synchId;
    }

    public String getNumber() {
        return number;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public SyncStatus getSynchState() {
        return synchState;
    }

    public void setSynchState(SyncStatus synchState) {
        this.synchState = synchState;
    }

    public Date getStatusChanged() {
        return statusChanged;
    }

    public void setStatusChanged(Date statusChanged) {
        this.statusChanged = statusChanged;
    }

    public Date getUpdated() {
        return updated;
    }

    public Date getDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        // Prints identifiers, owner, number, status, sync state and dates; reference, type,
        // details, comment and params are left out.
        return "OrderPojo [id=" + id + ", synchId=" + synchId + ", gpsClientId=" + gpsClientId
                + ", owner=" + owner + ", number=" + number + ", status=" + status
                + ", synchState=" + synchState + ", statusChanged=" + statusChanged + ", created="
                + created + ", updated=" + updated + ", deleted=" + deleted + "]";
    }

}
