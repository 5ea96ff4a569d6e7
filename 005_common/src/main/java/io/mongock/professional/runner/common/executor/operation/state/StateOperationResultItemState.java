/*
 * Report status of a change; ROLLED_BACK entries and unexecuted change sets both map to PENDING.
 */
package io.mongock.professional.runner.common.executor.operation.state;

public enum StateOperationResultItemState {

    EXECUTED,

    FAILED,
    
    PENDING

}
