/*
 * Carries one order record: its ids, optional client, OrderStatus, StopType, SyncStatus, tag set,
 * four timestamps and JsonParams metadata. Every field is filled either by the full constructor or
 * from another instance. After that, only orderId, id, status, state and statusChanged can change
 * through setters; the other fields are read only.
 */
package msc.loctracker.config;

import java.util.Date;
import java.util.Set;

import msc.loctracker.json.JsonParams;

public class OrderPojo {
    private long id;
    private long synchId;
    private long orderId;
    /**
     * clientId is a boxed Long, so unlike the other ids it can be null, and getClientId may then
     * return null.
     */
    private Long clientId;
    private OrderStatus status;
    private StopType type;
    /**
     * state holds a SyncStatus and is kept apart from status, which holds the order's OrderStatus.
     */
    private SyncStatus state;
    private Set<OrderTag> tags;

    private Date statusChanged;
    private Date updated;
    private Date created;
    private Date deleted;
    private JsonParams metadata;

    /**
     * Keeps each argument as passed, including the tags set and the Date objects, with no null
     * checks.
     */
    public OrderPojo(long id, long synchId, long orderId, Long clientId, OrderStatus status, StopType type, SyncStatus state, Set<OrderTag> tags, Date statusChanged, Date updated, Date created, Date deleted, JsonParams metadata) {
        this.id = id;
        this.synchId = synchId;
        this.orderId = orderId;
        this.clientId = clientId;
        this.status = status;
        this.type = type;
        this.state = state;
        this.tags = tags;
        this.statusChanged = statusChanged;
        this.updated = updated;
        this.created = created;
        this.deleted = deleted;
        this.metadata = metadata;
    }

    // Copy constructor, p - pojo to be copied
    public OrderPojo(OrderPojo p) {
        // The copy is shallow: tags, the Date objects and metadata are the same objects as in p.
        // Changing the set returned by getTags() on either instance therefore shows in both, while
        // a setter on one leaves the other alone.
        this.id = p.id;
        this.orderId = p.orderId;
        this.synchId = p.synchId;
        this.clientId = p.clientId;
        this.status = p.status;
        this.type = p.type;
        this.state = p.state;
        this.tags = p.tags;
        this.statusChanged = p.statusChanged;
        this.updated = p.updated;
        this.created = p.created;
        this.deleted = p.deleted;
        this.metadata = p.metadata;
    }

    /**
     * metadata is the only field left out of the text.
     */
    @Override
    public String toString() {
        return "OrderPtPojo{" +
                "id=" + id +
                ", orderId=" + orderId +
                ", synchId=" + synchId +
                ", clientId=" + clientId +
                ", status=" + status +
                ", type=" + type +
                ", state=" + state +
                ", tags=" + tags +
                ", statusChanged=" + statusChanged +
                ", updated=" + updated +
                ", created=" + created +
                ", deleted=" + deleted +
                '}';
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSynchId() {
        return synchId;
    }

    public Long getClientId() {
        return clientId;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public StopType getType() {
        return type;
    }

    public SyncStatus getState() {
        return state;
    }

    public void setState(SyncStatus state) {
        this.state = state;
    }

    public Set<OrderTag> getTags() {
        return tags;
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
}
