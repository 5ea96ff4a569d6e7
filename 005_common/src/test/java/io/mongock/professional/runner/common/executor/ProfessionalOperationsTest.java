/*
 * Runs the professional operations against an in-memory MongoDB server, using the sync v4 driver
 * and the four test change units: migrate up to a change, report state, undo everything, undo up
 * to a change, and build executors through the licence-checking builder. One server and client
 * serve the whole class. Each test gets a fresh driver on a random database name and clears the
 * shared call list, so neither recorded entries nor calls carry over between tests. The licence
 * checker is also called directly with missing, blank and malformed keys.
 */
package io.mongock.professional.runner.common.executor;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.entry.ChangeEntry;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.driver.mongodb.sync.v4.driver.MongoSync4DriverProfessional;
import io.mongock.professional.runner.common.changelogs.state.StateChangeUnit1;
import io.mongock.professional.runner.common.executor.operation.migrate.MigrateUpToChangeExecutor;
import io.mongock.professional.runner.common.executor.operation.state.StateExecutor;
import io.mongock.professional.runner.common.executor.operation.state.StateOperation;
import io.mongock.professional.runner.common.executor.operation.undo.UndoAllExecutor;
import io.mongock.professional.runner.common.executor.operation.undo.UndoUpToChangeExecutor;
import io.mongock.professional.runner.common.license.LicenseChecker;
import io.mongock.runner.core.executor.ExecutorBuilderDefault;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogService;
import io.mongock.runner.core.executor.operation.Operation;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static io.mongock.professional.runner.common.changelogs.state.StateChangeUnit1.CALLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfessionalOperationsTest {

  private static MongoServer server;
  private static MongoClient client;
  /**
   * JUnit creates a new test instance per test, so each test starts from a fresh configuration
   * with no licence key.
   */
  private final MongockConfigurationProfessional config = new MongockConfigurationProfessional();
  private MongoSync4DriverProfessional driver;

  @BeforeAll
  static void startServer() {
    server = new MongoServer(new MemoryBackend());
    client = MongoClients.create(server.bindAndGetConnectionString());
  }

  @AfterAll
  static void stopServer() {
    client.close();
    server.shutdownNow();
  }

  @BeforeEach
  void setUp() {
    // A random database name keeps the change entries and the lock of other tests out of view.
    driver = MongoSync4DriverProfessional.withDefaultLock(client, UUID.randomUUID().toString());
    config.setMigrationScanPackage(List.of(StateChangeUnit1.class.getPackageName()));
    CALLS.clear();
  }

  @Test
  void migratesUpToAChangeUnitAndReportsTheState() {
    migrateUpTo("state-change-unit-2");
    assertEquals(List.of("execution-1", "execution-2"), CALLS);
    // Five items: the three plain units, then state-with-before split into its before step,
    // suffixed _before, and its execution. Units 1 and 2 are EXECUTED; the rest are PENDING
    // because the migration stopped at unit 2.
    assertEquals(List.of("state-change-unit-1 EXECUTED", "state-change-unit-2 EXECUTED", "state-change-unit-3 PENDING",
            "state-with-before_before PENDING", "state-with-before PENDING"),
        new StateExecutor(new ChangeLogService(), driver, null, config).executeMigration().getItems().stream()
            .map(item -> item.getId() + " " + item.getState()).toList());
    // The target must name a scanned change unit. A blank id is refused as well rather than
    // treated as no limit.
    assertThrows(MongockException.class, () -> migrateUpTo("unknown"));
    assertThrows(MongockException.class, () -> migrateUpTo(" "));
  }

  @Test
  void undoesAllExecutedChangeUnitsNewestFirst() {
    UndoAllExecutor undoAll = new UndoAllExecutor("undo", new ChangeLogService(), driver, new ChangeLogRuntime(), null, config);
    // Nothing is recorded yet, so undo-all returns false; after the migration below it returns
    // true.
    assertFalse(undoAll.executeMigration());
    migrateUpTo("state-with-before");
    CALLS.clear();
    assertTrue(undoAll.executeMigration());
    // Newest first: unit 4's before step, then units 3, 2 and 1. Unit 4's execution has no
    // rollback method, so it adds nothing here.
    assertEquals(List.of("rollback-before-4", "rollback-3", "rollback-2", "rollback-1"), CALLS);
    // The execution of state-with-before has no rollback and stays executed
    assertEquals(List.of("ROLLED_BACK", "ROLLED_BACK", "ROLLED_BACK", "ROLLED_BACK", "EXECUTED"), states());
  }

  @Test
  void undoesUpToAChangeUnit() {
    migrateUpTo("state-with-before");
    CALLS.clear();
    // Rolls back from the newest change down to and including state-change-unit-3, so units 1 and
    // 2 stay executed.
    new UndoUpToChangeExecutor("undo", new ChangeLogService(), driver, new ChangeLogRuntime(), null, config, "state-change-unit-3").executeMigration();
    assertEquals(List.of("rollback-before-4", "rollback-3"), CALLS);
    // Entries come in order of first recording: units 1, 2 and 3, unit 4's before step, then its
    // execution. Only the third and fourth were rolled back.
    assertEquals(List.of("EXECUTED", "EXECUTED", "ROLLED_BACK", "ROLLED_BACK", "EXECUTED"), states());
  }

  @Test
  void builderNeedsALicenceOnlyForProfessionalOperations() {
    ExecutorBuilderProfessional builder = new ExecutorBuilderProfessional(LicenseChecker.INSTANCE);
    builder.setConfig(config).setDriver(driver).setChangeLogService(new ChangeLogService()).setChangeLogRuntime(new ChangeLogRuntime());
    // The state operation is professional and the configuration has no licence key, so building
    // its executor throws. MIGRATE_ALL builds without a key and runs every unit.
    assertThrows(MongockException.class, () -> builder.setOperation(new StateOperation()).buildOperationExecutor());
    builder.setOperation(new Operation(ExecutorBuilderDefault.MIGRATE_ALL)).buildOperationExecutor().executeMigration();
    // The order follows the units' order values, with unit 4's before step ahead of its execution.
    assertEquals(List.of("execution-1", "execution-2", "execution-3", "before-4", "execution-4"), CALLS);
  }

  @Test
  void licenceCheckRefusesMissingBlankAndMalformedKeys() {
    String required = "The license key is required and it has not been provided.";
    // Null and a blank string get the same missing-key message, while a key that is present but
    // malformed gets the invalid-key message instead.
    assertTrue(assertThrows(MongockException.class, () -> LicenseChecker.INSTANCE.check(null)).getMessage().startsWith(required));
    assertTrue(assertThrows(MongockException.class, () -> LicenseChecker.INSTANCE.check(" ")).getMessage().startsWith(required));
    assertTrue(assertThrows(MongockException.class, () -> LicenseChecker.INSTANCE.check("a.b.c")).getMessage()
        .startsWith("The provided License Key is invalid."));
  }

  private void migrateUpTo(String changeId) {
    // Runs every pending unit up to and including changeId; migrating to state-change-unit-2 runs
    // units 1 and 2.
    new MigrateUpToChangeExecutor("migrate", new ChangeLogService(), driver, new ChangeLogRuntime(), null, config, changeId).executeMigration();
  }

  // By change set, in the order they were first recorded
  private List<String> states() {
    return driver.getChangeEntryService().getAllEntriesWithCurrentState().stream()
        .map(ChangeEntry::getState).map(Enum::name).toList();
  }
}
