/*
 * Builds a status report of every change by merging change entries stored through the driver with
 * change sets found by scanning the configured packages and classes, without running any change.
 * executeMigration first initializes and validates the driver and configures the change log
 * service. It then turns each non-system stored entry into a result item, matched to a scanned
 * change set by id and author where possible. Finally it appends the scanned change sets that have
 * no entry as PENDING.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.entry.ChangeEntry;
import io.mongock.driver.api.entry.ChangeType;
import io.mongock.professional.config.executor.ExecutorConfigurationProfessional;
import io.mongock.runner.core.executor.Executor;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.internal.ChangeLogItem;
import io.mongock.runner.core.internal.ChangeSetItem;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class StateExecutor implements Executor {

    private static final Logger logger = LoggerFactory.getLogger(StateExecutor.class);

    protected final ChangeLogServiceBase changeLogService;
    protected final ConnectionDriver driver;
    protected final Function<AnnotatedElement, Boolean> annotationFilter;
    protected final ExecutorConfigurationProfessional config;
    /**
     * True from the start of initialization until executeMigration's finally block clears it; read
     * through isExecutionInProgress.
     */
    protected boolean executionInProgress;

    public StateExecutor(ChangeLogServiceBase changeLogService,
                         ConnectionDriver driver,
                         Function<AnnotatedElement, Boolean> annotationFilter,
                         ExecutorConfigurationProfessional config) {
        this.changeLogService = changeLogService;
        this.driver = driver;
        this.annotationFilter = annotationFilter;
        this.config = config;

        this.executionInProgress = false;
    }

    @Override
    public StateOperationResult executeMigration() {
        try {
            initializationAndValidation();
            // The change log service must already be configured by initializationAndValidation
            // before this fetch.
            Set<ChangeLogItem> changeLogs = changeLogService.fetchChangeLogs();
            List<ChangeEntry> changeEntries = loadChangeEntries();
            List<ChangeSetItemExtended> changeSets = prepareChangeSets(changeLogs);
            // Entries are processed first so that processChangeSets can skip change sets already
            // reported from an entry.
            List<StateOperationResultItem> items = processChangeEntries(changeEntries, changeSets);
            return new StateOperationResult(processChangeSets(changeSets, items));
        } finally {
           // Cleared even when initialization, fetching or processing throws.
           executionInProgress = false;
            logger.info("Mongock has finished");
        }
    }

    public boolean isExecutionInProgress() {
        return executionInProgress;
    }

    private void initializationAndValidation() throws MongockException {
        // Set before any driver work, so the flag also covers a failure in initialize or
        // runValidation.
        executionInProgress = true;
        driver.initialize();
        driver.runValidation();
        prepareChangeLogService();
    }

    /**
     * Each configured scan item is tried first as a class name through the system class loader,
     * and any name that fails to load is treated as a package. For example, a loadable class name
     * goes to the class list, while a package name throws ClassNotFoundException and goes to the
     * package list.
     */
    protected void prepareChangeLogService() {
        List<Class<?>> changeLogsScanClasses = new ArrayList<>();
        List<String> changeLogsScanPackage = new ArrayList<>();
        for(String itemPath: config.getMigrationScanPackage()) {
            try {
                changeLogsScanClasses.add(ClassLoader.getSystemClassLoader().loadClass(itemPath));
            } catch(ClassNotFoundException e) {
                changeLogsScanPackage.add(itemPath);
            }
        }

        // The service is reset before the scan lists, author, version range and profile filter
        // from config are applied.
        changeLogService.reset();
        changeLogService.setDefaultAuthor(config.getDefaultAuthor());
        changeLogService.setChangeLogsBasePackageList(changeLogsScanPackage);
        changeLogService.setChangeLogsBaseClassList(changeLogsScanClasses);
        changeLogService.setStartSystemVersion(config.getStartSystemVersion());
        changeLogService.setEndSystemVersion(config.getEndSystemVersion());
        changeLogService.setProfileFilter(annotationFilter);
    }

    /**
     * Flattens each change log's items into pairs that keep the owning change log, which is needed
     * later for the change unit id; the order follows the set's iteration.
     */
    private List<ChangeSetItemExtended> prepareChangeSets(Set<ChangeLogItem> changeLogs) {
        return changeLogs.stream()
                .map(this::extractExtendedChangeSetItems)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private List<ChangeSetItemExtended> extractExtendedChangeSetItems(ChangeLogItem changeLog) {
        return changeLog.getAllChangeItems().stream().map(changeSet -> new ChangeSetItemExtended(changeLog, changeSet)).collect(Collectors.toList());
    }

    /**
     * processChangeEntries treats a null list from this call as having no entries.
     */
    private List<ChangeEntry> loadChangeEntries() {
        return driver.getChangeEntryService().getAllEntriesWithCurrentState();
    }

    // Build a list of performed changes (executed or errored) based on the ChangeEntries
    private List<StateOperationResultItem> processChangeEntries(List<ChangeEntry> changeEntries, List<ChangeSetItemExtended> changeSets) {
        List<StateOperationResultItem> items = new ArrayList<>();
        // A null entry list yields no items, so every scanned change set is later reported as
        // PENDING.
        if (changeEntries!=null) {
            items.addAll(changeEntries.stream()
                .filter(c -> !c.isSystemChange())
                .map(c -> {
                    // A match needs both change id and author to be equal; the first scanned
                    // change set that matches is used.
                    Optional<ChangeSetItemExtended> changeSet = getChangeSetWithIdAndAuthor(changeSets, c.getChangeId(), c.getAuthor());
                    // Matched items get origin BOTH, the owning change log's id, and undoable true
                    // when that change set declares a rollback method. Unmatched items get origin
                    // CHANGE_ENTRY, the class string stored in the entry, and undoable false.
                    return new StateOperationResultItem(
                        changeSet.isPresent() ? StateOperationResultItemOrigin.BOTH : StateOperationResultItemOrigin.CHANGE_ENTRY,
                        getResultItemStateFromChangeEntry(c),
                        c.getChangeId(),
                        changeSet.isPresent()?changeSet.get().getChangeLog().getId():c.getChangeLogClassString(),
                        c.getAuthor(),
                        c.getType(),
                        c.getTimestamp(),
                        c.getState(),
                        changeSet.isPresent() && changeSet.get().getChangeSet().getRollbackMethod().isPresent()
                    );
                }).collect(Collectors.toList())
            );
        }
        return items;
    }

    // Add PENDING changes (changes which wait to be executed)
    private List<StateOperationResultItem> processChangeSets(List<ChangeSetItemExtended> changeSets, List<StateOperationResultItem> resultItems) {
        if (changeSets!=null) {
            // A change set is added as PENDING only if no entry item has its id and author, so a
            // change set with an EXECUTED or ROLLED_BACK entry is not listed twice. The filter
            // runs before addAll and so compares against entry items only. Pending items get no
            // timestamp or entry state, and their type is BEFORE_EXECUTION or EXECUTION according
            // to isBeforeChangeSets.
            resultItems.addAll(changeSets
                .stream()
                .filter(c ->
                    !resultItems.stream().anyMatch(i -> 
                        i.getId().equals(c.getChangeSet().getId()) &&
                        i.getAuthor().equals(c.getChangeSet().getAuthor())))
                .map(c -> new StateOperationResultItem(
                        StateOperationResultItemOrigin.CHANGE_SET,
                        StateOperationResultItemState.PENDING,
                        c.getChangeSet().getId(),
                        c.getChangeLog().getId(),
                        c.getChangeSet().getAuthor(),
                        c.getChangeSet().isBeforeChangeSets()?ChangeType.BEFORE_EXECUTION:ChangeType.EXECUTION,
                        null, 
                        null, 
                        c.getChangeSet().getRollbackMethod().isPresent())
                    ).collect(Collectors.toList()));
        }
        return resultItems;
    }

    private Optional<ChangeSetItemExtended> getChangeSetWithIdAndAuthor(List<ChangeSetItemExtended> changeSets, String id, String author) {
        if (changeSets!=null) {
            return changeSets.stream()
                .filter(c -> c.getChangeSet().getId().equals(id) && c.getChangeSet().getAuthor().equals(author))
                .findFirst();
        }
        return Optional.empty();
    }

    /**
     * EXECUTED stays EXECUTED, ROLLED_BACK is reported as PENDING, and FAILED or ROLLBACK_FAILED
     * become FAILED. Any other state throws and aborts the whole report.
     */
    private StateOperationResultItemState getResultItemStateFromChangeEntry(ChangeEntry changeEntry) {
        switch (changeEntry.getState()) {
        case EXECUTED:
            return StateOperationResultItemState.EXECUTED;
        case ROLLED_BACK:
            return StateOperationResultItemState.PENDING;
        case FAILED:
        case ROLLBACK_FAILED:
            return StateOperationResultItemState.FAILED;
        default:
            throw new MongockException("Invalid changeEntry state: %s", changeEntry.getState().toString());
        }
    }

    /**
     * Pairs a scanned change set with its owning change log so the log's id can be reported next
     * to the set.
     */
    private static class ChangeSetItemExtended {
        private final ChangeLogItem changeLog;
        private final ChangeSetItem changeSet;

        public ChangeSetItemExtended(ChangeLogItem changeLog, ChangeSetItem changeSet) {
            this.changeLog = changeLog;
            this.changeSet = changeSet;
        }

        public ChangeLogItem getChangeLog() {
            return changeLog;
        }

        public ChangeSetItem getChangeSet() {
            return changeSet;
        }
    }

}
