/*
 * Tests how StateExecutor merges two inputs into one list of StateOperationResultItem: change sets
 * read from annotated change unit classes, and ChangeEntry records returned by the driver's
 * ChangeEntryService. Each test stubs the change log service and the entry service with mocks,
 * builds a fresh executor, calls executeMigration and checks the count, order and fields of every
 * item. The expected rules are that an entry with no matching change set becomes a CHANGE_ENTRY
 * item, a change set with no entry becomes a PENDING CHANGE_SET item, and a change set whose id
 * and author match an entry collapses into one BOTH item.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.entry.ChangeEntry;
import io.mongock.driver.api.entry.ChangeEntryService;
import io.mongock.driver.api.entry.ChangeState;
import io.mongock.driver.api.entry.ChangeType;
import io.mongock.professional.config.executor.ExecutorConfigurationProfessional;
import io.mongock.professional.runner.common.changelogs.state.StateChangeUnit1;
import io.mongock.professional.runner.common.changelogs.state.StateChangeUnit2;
import io.mongock.professional.runner.common.changelogs.state.StateChangeUnit3;
import io.mongock.professional.runner.common.changelogs.state.StateWithBeforeChangeUnit;
import io.mongock.runner.core.executor.changelog.ChangeLogService;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.internal.ChangeLogItem;
import io.mongock.runner.core.internal.ChangeSetItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.when;

/**
 * The first two tests cover each source alone and the rest cover the mixed cases. Expected values
 * are read back from the same change sets and entries handed to the mocks, so the assertions
 * follow those inputs rather than fixed literals.
 */
public class StateExecutorTest {

  /**
   * One empty set shared by every test that needs "no change logs"; the executor only ever
   * receives it through the mocked fetchChangeLogs, and no test adds to it.
   */
  private static final SortedSet<ChangeLogItem> EMPTY_CHANGELOG_SORTEDSET = new TreeSet<>();

  private ConnectionDriver driver;
  private ChangeEntryService changeEntryService;
  /**
   * Mocked as ChangeLogServiceBase, and each test stubs fetchChangeLogs with a real sorted set
   * built by generateChangeLogSetByClasses, so the executor sees real change sets without a real
   * scan of its own.
   */
  private ChangeLogServiceBase changeLogService;

  /**
   * Runs before every test, so each test gets fresh mocks and no stubbing carries over from one
   * test to the next.
   */
  @BeforeEach
  public void setUp() {
    changeEntryService = Mockito.mock(ChangeEntryService.class);
    changeLogService = Mockito.mock(ChangeLogServiceBase.class);

    driver = Mockito.mock(ConnectionDriver.class);
    // The executor receives only the driver, so this stub is the path by which it reaches the
    // mocked entry service; without it the driver mock would hand back null instead of the stubbed
    // service.
    when(driver.getChangeEntryService()).thenReturn(changeEntryService);
  }

  /**
   * Baseline case: with no change sets and no entries, the result is still non-null and holds a
   * non-null, empty item list rather than null.
   */
  @Test
  public void shouldReturnEmptyResult_IfNoChangeLogProvidedAndNoChangeEntryExists() {
    when(changeLogService.fetchChangeLogs()).thenReturn(EMPTY_CHANGELOG_SORTEDSET);
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(Collections.EMPTY_LIST);

    // The stubs are registered before the executor is built, so they are in place whether it reads
    // the services when it is constructed or when executeMigration runs.
    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    assertEquals(0, result.getItems().size());
  }

  /**
   * Two classes yield three change items here; StateChangeUnit1 alone yields one in the other
   * tests, so StateWithBeforeChangeUnit contributes two, and every one must appear as a PENDING
   * change set.
   */
  @Test
  public void shouldReturnValidResultItems_IfOnlyChangeLogsProvided() {
    SortedSet<ChangeLogItem> changeLogs = generateChangeLogSetByClasses(StateChangeUnit1.class, StateWithBeforeChangeUnit.class);
    // Taken from the same set object the mock returns, so index i in changeSets is the i-th change
    // set in the order the executor receives them.
    List<ChangeSetItem> changeSets = extractChangeSets(changeLogs);
    when(changeLogService.fetchChangeLogs()).thenReturn(changeLogs);
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(Collections.EMPTY_LIST);

    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    assertEquals(3, result.getItems().size());

    // The first item must match the first change set; the assertions below expect item order to
    // follow change set order exactly.
    ChangeSetItem changeSet = changeSets.get(0);
    StateOperationResultItem resultItem = result.getItems().get(0);
    assertEquals(StateOperationResultItemOrigin.CHANGE_SET, resultItem.getOrigin());
    assertEquals(StateOperationResultItemState.PENDING, resultItem.getState());
    assertEquals(changeSet.getId(), resultItem.getId());
    assertEquals(changeSet.getAuthor(), resultItem.getAuthor());
    assertEquals(changeSet.getType(), resultItem.getType());
    // A change set with no stored entry has never been recorded, so the item carries no timestamp
    // and no entry state.
    assertNull(resultItem.getTimestamp());
    assertNull(resultItem.getChangeEntryState());
    // For change-set-only items, undoable is expected to mirror whether the change set declares a
    // rollback method.
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());

    changeSet = changeSets.get(1);
    resultItem = result.getItems().get(1);
    assertEquals(StateOperationResultItemOrigin.CHANGE_SET, resultItem.getOrigin());
    assertEquals(StateOperationResultItemState.PENDING, resultItem.getState());
    assertEquals(changeSet.getId(), resultItem.getId());
    assertEquals(changeSet.getAuthor(), resultItem.getAuthor());
    assertEquals(changeSet.getType(), resultItem.getType());
    assertNull(resultItem.getTimestamp());
    assertNull(resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());

    changeSet = changeSets.get(2);
    resultItem = result.getItems().get(2);
    assertEquals(StateOperationResultItemOrigin.CHANGE_SET, resultItem.getOrigin());
    assertEquals(StateOperationResultItemState.PENDING, resultItem.getState());
    assertEquals(changeSet.getId(), resultItem.getId());
    assertEquals(changeSet.getAuthor(), resultItem.getAuthor());
    assertEquals(changeSet.getType(), resultItem.getType());
    assertNull(resultItem.getTimestamp());
    assertNull(resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());
  }

  /**
   * Eight entries cover both change types crossed with all four states the helper maps, with no
   * change logs at all, so nothing can be merged.
   */
  @Test
  public void shouldReturnValidResultItems_IfOnlyChangeEntriesProvided() {
    when(changeLogService.fetchChangeLogs()).thenReturn(EMPTY_CHANGELOG_SORTEDSET);

    List<ChangeEntry> changeEntries = new ArrayList<>();
    // All entries share one author and use distinct ids, so no two of them can be mistaken for the
    // same change.
    changeEntries.add(generateChangeEntry("before-execution-executed", "mongock-test", ChangeType.BEFORE_EXECUTION, ChangeState.EXECUTED));
    changeEntries.add(generateChangeEntry("before-execution-failed", "mongock-test", ChangeType.BEFORE_EXECUTION, ChangeState.FAILED));
    changeEntries.add(generateChangeEntry("before-execution-rolled-back", "mongock-test", ChangeType.BEFORE_EXECUTION, ChangeState.ROLLED_BACK));
    changeEntries.add(generateChangeEntry("before-execution-rollback-failed", "mongock-test", ChangeType.BEFORE_EXECUTION, ChangeState.ROLLBACK_FAILED));
    changeEntries.add(generateChangeEntry("execution-executed", "mongock-test", ChangeType.EXECUTION, ChangeState.EXECUTED));
    changeEntries.add(generateChangeEntry("execution-failed", "mongock-test", ChangeType.EXECUTION, ChangeState.FAILED));
    changeEntries.add(generateChangeEntry("execution-rolled-back", "mongock-test", ChangeType.EXECUTION, ChangeState.ROLLED_BACK));
    changeEntries.add(generateChangeEntry("execution-rollback-failed", "mongock-test", ChangeType.EXECUTION, ChangeState.ROLLBACK_FAILED));
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(changeEntries);

    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    // With no change sets to match, every entry becomes its own item, giving 8 items in the same
    // order as the list returned by the entry service.
    assertEquals(8, result.getItems().size());

    ChangeEntry changeEntry = changeEntries.get(0);
    StateOperationResultItem resultItem = result.getItems().get(0);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    // The expected state comes from the helper mapping, for example ROLLED_BACK at index 2 is
    // expected to be PENDING and ROLLBACK_FAILED at index 3 FAILED.
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    // Timestamp, type and entry state are expected to be copied from the entry as they are.
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    // An item that comes only from an entry has no change set behind it, so it is never expected
    // to be undoable, whatever its state.
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(1);
    resultItem = result.getItems().get(1);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(2);
    resultItem = result.getItems().get(2);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(3);
    resultItem = result.getItems().get(3);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(4);
    resultItem = result.getItems().get(4);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(5);
    resultItem = result.getItems().get(5);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(6);
    resultItem = result.getItems().get(6);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(7);
    resultItem = result.getItems().get(7);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());
  }

  /**
   * One change set and one entry whose id differs from it: nothing merges, so 1 + 1 = 2 items,
   * with the entry item expected first and the pending change set after it.
   */
  @Test
  public void shouldReturnValidResultItems_IfChangeLogsAndChangeEntriesProvided_WhenNoMatch() {
    SortedSet<ChangeLogItem> changeLogs = generateChangeLogSetByClasses(StateChangeUnit1.class);
    List<ChangeSetItem> changeSets = extractChangeSets(changeLogs);
    when(changeLogService.fetchChangeLogs()).thenReturn(changeLogs);

    List<ChangeEntry> changeEntries = new ArrayList<>();
    // The id is chosen so that it cannot equal the id of the single change set in
    // StateChangeUnit1.
    changeEntries.add(generateChangeEntry("no-match-change-entry", "mongock-test", ChangeType.EXECUTION, ChangeState.EXECUTED));
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(changeEntries);

    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    assertEquals(2, result.getItems().size());

    ChangeEntry changeEntry = changeEntries.get(0);
    StateOperationResultItem resultItem = result.getItems().get(0);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    // The pending change set follows the entry-derived items, which is the order the merge is
    // expected to produce.
    ChangeSetItem changeSet = changeSets.get(0);
    resultItem = result.getItems().get(1);
    assertEquals(StateOperationResultItemOrigin.CHANGE_SET, resultItem.getOrigin());
    assertEquals(StateOperationResultItemState.PENDING, resultItem.getState());
    assertEquals(changeSet.getId(), resultItem.getId());
    assertEquals(changeSet.getAuthor(), resultItem.getAuthor());
    assertEquals(changeSet.getType(), resultItem.getType());
    assertNull(resultItem.getTimestamp());
    assertNull(resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());
  }

  /**
   * The entry copies the change set's id and author, so the two must merge into a single BOTH
   * item: 1 change set + 1 entry - 1 match = 1 item.
   */
  @Test
  public void shouldReturnValidResultItems_IfChangeLogsAndChangeEntriesProvided_WhenExactAndUniqueMatch() {
    SortedSet<ChangeLogItem> changeLogs = generateChangeLogSetByClasses(StateChangeUnit1.class);
    List<ChangeSetItem> changeSets = extractChangeSets(changeLogs);
    when(changeLogService.fetchChangeLogs()).thenReturn(changeLogs);

    List<ChangeEntry> changeEntries = new ArrayList<>();
    // Id and author are what the tests vary to make a match; type and state are set independently
    // of the change set.
    changeEntries.add(generateChangeEntry(changeSets.get(0).getId(), changeSets.get(0).getAuthor(), ChangeType.EXECUTION, ChangeState.EXECUTED));
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(changeEntries);

    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    assertEquals(1, result.getItems().size());

    ChangeEntry changeEntry = changeEntries.get(0);
    ChangeSetItem changeSet = changeSets.get(0);
    StateOperationResultItem resultItem = result.getItems().get(0);
    // In a merged item the id, author, type, timestamp and state are expected to come from the
    // entry.
    assertEquals(StateOperationResultItemOrigin.BOTH, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    // Undoable still comes from the change set's rollback method, since the entry carries no
    // rollback information of its own.
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());
  }

  /**
   * Two change sets, each matched by its own entry, so 2 + 2 - 2 = 2 BOTH items; the second entry
   * is FAILED to show that a merged item takes the entry's state, not PENDING.
   */
  @Test
  public void shouldReturnValidResultItems_IfChangeLogsAndChangeEntriesProvided_WhenExactAndMultipleMatch() {
    SortedSet<ChangeLogItem> changeLogs = generateChangeLogSetByClasses(StateChangeUnit1.class, StateChangeUnit2.class);
    List<ChangeSetItem> changeSets = extractChangeSets(changeLogs);
    when(changeLogService.fetchChangeLogs()).thenReturn(changeLogs);

    List<ChangeEntry> changeEntries = new ArrayList<>();
    changeEntries.add(generateChangeEntry(changeSets.get(0).getId(), changeSets.get(0).getAuthor(), ChangeType.EXECUTION, ChangeState.EXECUTED));
    // FAILED maps to FAILED in getResultItemStateByChangeState, so item 1 is expected to report
    // FAILED.
    changeEntries.add(generateChangeEntry(changeSets.get(1).getId(), changeSets.get(1).getAuthor(), ChangeType.EXECUTION, ChangeState.FAILED));
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(changeEntries);

    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    assertEquals(2, result.getItems().size());

    ChangeEntry changeEntry = changeEntries.get(0);
    ChangeSetItem changeSet = changeSets.get(0);
    StateOperationResultItem resultItem = result.getItems().get(0);
    assertEquals(StateOperationResultItemOrigin.BOTH, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());

    changeEntry = changeEntries.get(1);
    changeSet = changeSets.get(1);
    resultItem = result.getItems().get(1);
    assertEquals(StateOperationResultItemOrigin.BOTH, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());
  }

  /**
   * Two change sets and two entries, only the second entry matching: 2 + 2 - 1 = 3 items, expected
   * as unmatched entry, merged BOTH item, then the pending second change set.
   */
  @Test
  public void shouldReturnValidResultItems_IfChangeLogsAndChangeEntriesProvided_WhenUniqueMatch() {
    SortedSet<ChangeLogItem> changeLogs = generateChangeLogSetByClasses(StateChangeUnit1.class, StateChangeUnit2.class);
    List<ChangeSetItem> changeSets = extractChangeSets(changeLogs);
    when(changeLogService.fetchChangeLogs()).thenReturn(changeLogs);

    List<ChangeEntry> changeEntries = new ArrayList<>();
    changeEntries.add(generateChangeEntry("no-match-change-entry", "mongock-test", ChangeType.EXECUTION, ChangeState.EXECUTED));
    // Matches changeSets.get(0) only; changeSets.get(1) is left with no entry and must therefore
    // come out PENDING.
    changeEntries.add(generateChangeEntry(changeSets.get(0).getId(), changeSets.get(0).getAuthor(), ChangeType.EXECUTION, ChangeState.EXECUTED));
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(changeEntries);

    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    assertEquals(3, result.getItems().size());

    ChangeEntry changeEntry = changeEntries.get(0);
    StateOperationResultItem resultItem = result.getItems().get(0);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(1);
    ChangeSetItem changeSet = changeSets.get(0);
    // The merged item keeps the position of its entry, index 1, not the position of its change
    // set.
    resultItem = result.getItems().get(1);
    assertEquals(StateOperationResultItemOrigin.BOTH, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());

    // The unmatched second change set comes last, after all items derived from entries.
    changeSet = changeSets.get(1);
    resultItem = result.getItems().get(2);
    assertEquals(StateOperationResultItemOrigin.CHANGE_SET, resultItem.getOrigin());
    assertEquals(StateOperationResultItemState.PENDING, resultItem.getState());
    assertEquals(changeSet.getId(), resultItem.getId());
    assertEquals(changeSet.getAuthor(), resultItem.getAuthor());
    assertEquals(changeSet.getType(), resultItem.getType());
    assertNull(resultItem.getTimestamp());
    assertNull(resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());
  }

  /**
   * Three change sets and three entries with two matches: 3 + 3 - 2 = 4 items, ordered as
   * unmatched entry, two BOTH items in entry order, then the one pending change set.
   */
  @Test
  public void shouldReturnValidResultItems_IfChangeLogsAndChangeEntriesProvided_WhenMultipleMatch() {
    SortedSet<ChangeLogItem> changeLogs = generateChangeLogSetByClasses(StateChangeUnit1.class, StateChangeUnit2.class, StateChangeUnit3.class);
    List<ChangeSetItem> changeSets = extractChangeSets(changeLogs);
    when(changeLogService.fetchChangeLogs()).thenReturn(changeLogs);

    List<ChangeEntry> changeEntries = new ArrayList<>();
    changeEntries.add(generateChangeEntry("no-match-change-entry", "mongock-test", ChangeType.EXECUTION, ChangeState.EXECUTED));
    changeEntries.add(generateChangeEntry(changeSets.get(0).getId(), changeSets.get(0).getAuthor(), ChangeType.EXECUTION, ChangeState.EXECUTED));
    // The second match is FAILED, so the third result item is expected to be BOTH with state
    // FAILED.
    changeEntries.add(generateChangeEntry(changeSets.get(1).getId(), changeSets.get(1).getAuthor(), ChangeType.EXECUTION, ChangeState.FAILED));
    when(changeEntryService.getAllEntriesWithCurrentState()).thenReturn(changeEntries);

    StateExecutor executor = new StateExecutor(changeLogService, driver, null, new ExecutorConfigurationProfessional());
    StateOperationResult result = executor.executeMigration();

    assertNotNull(result);
    assertNotNull(result.getItems());
    assertEquals(4, result.getItems().size());

    ChangeEntry changeEntry = changeEntries.get(0);
    StateOperationResultItem resultItem = result.getItems().get(0);
    assertEquals(StateOperationResultItemOrigin.CHANGE_ENTRY, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertFalse(resultItem.isUndoable());

    changeEntry = changeEntries.get(1);
    ChangeSetItem changeSet = changeSets.get(0);
    resultItem = result.getItems().get(1);
    assertEquals(StateOperationResultItemOrigin.BOTH, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());

    changeEntry = changeEntries.get(2);
    changeSet = changeSets.get(1);
    resultItem = result.getItems().get(2);
    assertEquals(StateOperationResultItemOrigin.BOTH, resultItem.getOrigin());
    assertEquals(getResultItemStateByChangeState(changeEntry.getState()), resultItem.getState());
    assertEquals(changeEntry.getId(), resultItem.getId());
    assertEquals(changeEntry.getAuthor(), resultItem.getAuthor());
    assertEquals(changeEntry.getType(), resultItem.getType());
    assertEquals(changeEntry.getTimestamp(), resultItem.getTimestamp());
    assertEquals(changeEntry.getState(), resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());

    // changeSets.get(2) has no entry and is expected last as a PENDING CHANGE_SET item with null
    // timestamp and entry state.
    changeSet = changeSets.get(2);
    resultItem = result.getItems().get(3);
    assertEquals(StateOperationResultItemOrigin.CHANGE_SET, resultItem.getOrigin());
    assertEquals(StateOperationResultItemState.PENDING, resultItem.getState());
    assertEquals(changeSet.getId(), resultItem.getId());
    assertEquals(changeSet.getAuthor(), resultItem.getAuthor());
    assertEquals(changeSet.getType(), resultItem.getType());
    assertNull(resultItem.getTimestamp());
    assertNull(resultItem.getChangeEntryState());
    assertEquals(changeSet.getRollbackMethod().isPresent(), resultItem.isUndoable());
  }

  /**
   * Flattens every change log's change items in the set's iteration order, giving the expected
   * sequence the assertions index into.
   */
  private List<ChangeSetItem> extractChangeSets(Set<ChangeLogItem> changeLogs) {
    return changeLogs.stream()
        .map(ChangeLogItem::getAllChangeItems)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  /**
   * Expected-state oracle for entry-derived and merged items: states are reduced to EXECUTED,
   * FAILED or PENDING.
   */
  private StateOperationResultItemState getResultItemStateByChangeState(ChangeState changeState) {
    switch (changeState) {
      case EXECUTED:      return StateOperationResultItemState.EXECUTED;
      case FAILED:        return StateOperationResultItemState.FAILED;
      // A rolled-back entry is expected as PENDING, the same state given to change sets that have
      // no entry.
      case ROLLED_BACK:   return StateOperationResultItemState.PENDING;
      // A failed rollback is reported as FAILED, like a failed execution.
      case ROLLBACK_FAILED: return StateOperationResultItemState.FAILED;
      // Any state not listed here throws, so a test that feeds in another state fails at once
      // instead of asserting against a wrong value.
      default: throw new IllegalArgumentException();
    }
  }

  /**
   * Uses a real ChangeLogService to turn the given classes into change logs, so tests work with
   * genuine change sets, ids, authors and rollback methods.
   */
  private SortedSet<ChangeLogItem> generateChangeLogSetByClasses(Class<?>... executorChangeLogClasses) {
    ChangeLogService internalChangeLogService = new ChangeLogService();
    // The varargs classes are passed as a list and fetchChangeLogs then returns them as a sorted
    // set; that sorted order is what extractChangeSets and the executor both see.
    internalChangeLogService.setChangeLogsBaseClassList(Stream.of(executorChangeLogClasses).collect(Collectors.toList()));
    return internalChangeLogService.fetchChangeLogs();
  }

  /**
   * Builds an entry with the given id, author, type and state; the remaining fields are fixed, and
   * the timestamp is the creation time so the executor must copy it rather than make its own.
   */
  private ChangeEntry generateChangeEntry(String changeId, String author, ChangeType type, ChangeState state) {
    return new ChangeEntry("test", changeId, author, new Date(), state, type, StateExecutorTest.class.getName(),
        "method", 0L, null, null, false);
  }
}
