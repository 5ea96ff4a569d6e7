/*
 * One row of the state report, combining a change's stored entry data with whether a matching
 * change set was scanned. All fields are final and are set once in the constructor.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import io.mongock.driver.api.entry.ChangeState;
import io.mongock.driver.api.entry.ChangeType;

import java.util.Date;

public class StateOperationResultItem {

    private final StateOperationResultItemOrigin origin;

    private final StateOperationResultItemState state;

    private final String id;

    /**
     * Change log id of the matched scanned change set, or otherwise the change log class string
     * stored in the entry.
     */
    private final String changeUnitId;

    private final String author;

    private final ChangeType type;

    /**
     * Null for PENDING items built from a change set that has no entry.
     */
    private final Date timestamp;

    /**
     * Raw stored state, which can differ from state: a ROLLED_BACK entry shows as PENDING above.
     * Null when there is no entry.
     */
    private final ChangeState changeEntryState;

    /**
     * True only when a matched change set declares a rollback method; entry-only items are never
     * undoable.
     */
    private final boolean undoable;

    public StateOperationResultItem(StateOperationResultItemOrigin origin, StateOperationResultItemState state, String id,
            String changeUnitId, String author, ChangeType type, Date timestamp, ChangeState changeEntryState,
            boolean undoable) {
        this.origin = origin;
        this.state = state;
        this.id = id;
        this.changeUnitId = changeUnitId;
        this.author = author;
        this.type = type;
        this.timestamp = timestamp;
        this.changeEntryState = changeEntryState;
        this.undoable = undoable;
    }

    public StateOperationResultItemOrigin getOrigin() {
        return origin;
    }

    public StateOperationResultItemState getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public String getChangeUnitId() {
        return changeUnitId;
    }

    public String getAuthor() {
        return author;
    }

    public ChangeType getType() {
        return type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public ChangeState getChangeEntryState() {
        return changeEntryState;
    }

    public boolean isUndoable() {
        return undoable;
    }

}
