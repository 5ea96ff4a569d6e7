/*
 * Holds one row of a state report: where the state came from, the reported state, identifiers,
 * author, change type, timestamp, the stored change entry's state and whether the change can be
 * undone. Every field is final and set only by the constructor, and each getter returns its value
 * as given.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import io.mongock.driver.api.entry.ChangeState;
import io.mongock.driver.api.entry.ChangeType;

import java.util.Date;

public class StateOpResultItem {

    private final StateOpResultItemOrigin origin;
    /**
     * Summary state reported for the item, distinct from changeEntryState, which holds the
     * driver's change entry state.
     */
    private final StateOpResultItemState state;
    private final String id;
    private final String changeUnitId;
    private final String author;
    private final ChangeType type;
    private final Date timestamp;
    private final ChangeState changeEntryState;
    /**
     * Carried as given by the caller; this class does not compute it.
     */
    private final boolean undoable;

    public StateOpResultItem(StateOpResultItemOrigin origin, StateOpResultItemState state, String id, String changeUnitId, String author, ChangeType type, Date timestamp, ChangeState changeEntryState, boolean undoable) {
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

    public StateOpResultItemOrigin getOrigin() {
        return origin;
    }

    public StateOpResultItemState getState() {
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
