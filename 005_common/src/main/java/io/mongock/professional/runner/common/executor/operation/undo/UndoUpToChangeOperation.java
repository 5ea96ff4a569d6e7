/*
 * Carries the change id for an undo-up-to-change operation, identified by the fixed identifier
 * UNDO_UP_TO_CHANGE, which it passes to OperationProfessional.
 */
package io.mongock.professional.runner.common.executor.operation.undo;

import io.mongock.professional.runner.common.executor.operation.OperationProfessional;

public class UndoUpToChangeOperation extends OperationProfessional {

    public static final String ID = "UNDO_UP_TO_CHANGE";

    /**
     * Stored as given; this class does not check it for null or blank.
     */
    private final String changeId;

    public UndoUpToChangeOperation(String changeId) {
        super(ID);
        this.changeId = changeId;
    }

    public String getChangeId() {
        return changeId;
    }
}
