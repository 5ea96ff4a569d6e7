/*
 * Source of a report item: a stored entry, a scanned change set, or both matched by id and author.
 */
package io.mongock.professional.runner.common.executor.operation.state;

public enum StateOperationResultItemOrigin {

    CHANGE_ENTRY,

    CHANGE_SET,
    
    BOTH

}
