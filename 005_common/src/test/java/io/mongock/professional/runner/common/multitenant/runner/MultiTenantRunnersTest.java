/*
 * Tests the multi-tenant runners built by RunnerBuilderProfessionalDefault, both on an in-memory
 * MongoDB server and with Mockito mocks. Without a licence key the multi-runner refuses to run,
 * while its tenant runners, executed one by one, each migrate their own database. With a tenant
 * manager, one Spring Data driver serves several databases by following the selected tenant. The
 * tests also check that multi-runners run their runners in list order and report progress and
 * enabled state from them, and that tenant selection is held per thread.
 */
package io.mongock.professional.runner.common.multitenant.runner;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.mongodb.springdata.v3.SpringDataMongoV3DriverBase;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.driver.mongodb.springdata.v3.SpringDataMongoV3DriverProfessional;
import io.mongock.professional.driver.mongodb.sync.v4.driver.MongoSync4DriverProfessional;
import io.mongock.professional.runner.common.RunnerBuilderProfessionalDefault;
import io.mongock.professional.runner.common.changelogs.state.StateChangeUnit1;
import io.mongock.professional.runner.common.license.LicenseChecker;
import io.mongock.professional.runner.common.multitenant.MongockMultiTenantRunner;
import io.mongock.professional.runner.common.multitenant.selector.TenantManager;
import io.mongock.professional.runner.common.multitenant.selector.TenantManagerDefault;
import io.mongock.runner.core.executor.ExecutorBuilderDefault;
import io.mongock.runner.core.executor.MongockRunner;
import io.mongock.runner.core.executor.operation.Operation;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;

import static io.mongock.professional.runner.common.changelogs.state.StateChangeUnit1.CALLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class MultiTenantRunnersTest {

  private final Operation migration = new Operation(ExecutorBuilderDefault.MIGRATE_ALL);
  /**
   * The configuration has no licence key, so any multi-runner built from it fails its licence
   * check.
   */
  private final RunnerBuilderProfessionalDefault builder = new RunnerBuilderProfessionalDefault(new MongockConfigurationProfessional());

  @Test
  void runnerStopsAtTheLicenceAndBehindItEachTenantMigratesItsDatabase() {
    MongoServer server = new MongoServer(new MemoryBackend());
    try (MongoClient client = MongoClients.create(server.bindAndGetConnectionString())) {
      // A fully qualified class name instead of a package, so only StateChangeUnit1 is scanned and
      // each tenant records exactly one change.
      builder.getConfig().setMigrationScanPackage(List.of(StateChangeUnit1.class.getName()));
      MongockMultiRunner runner = (MongockMultiRunner) builder.setDriver(MongoSync4DriverProfessional.multiTenant()
          .addTenant(MongoSync4DriverProfessional.withDefaultLock(client, "a"))
          .addTenant(MongoSync4DriverProfessional.withDefaultLock(client, "b"))).buildRunner(migration);
      CALLS.clear();
      // With no key, execute throws before any tenant runs, which is why no calls are recorded.
      assertThrows(MongockException.class, runner::execute);
      assertEquals(List.of(), CALLS);

      // Executing the tenant runners directly skips the multi-runner's licence check; each
      // migrates its own database.
      runner.runners.forEach(MongockRunner::execute);
      assertEquals(List.of("execution-1", "execution-1"), CALLS);
      // One migrationChangeLog document per database: the single change unit recorded once in a
      // and once in b.
      assertEquals(1, count(client.getDatabase("a")));
      assertEquals(1, count(client.getDatabase("b")));

      // One template whose database follows the selected tenant, one driver copy a tenant
      TenantManager tenants = new TenantManagerDefault("c", "d");
      // The factory's fixed database name goes unused, because getMongoDatabase is overridden to
      // look up the tenant currently selected.
      MongoTemplate template = new MongoTemplate(new SimpleMongoClientDatabaseFactory(client, "unused") {
        @Override
        public MongoDatabase getMongoDatabase() {
          return getMongoDatabase(tenants.getSelected());
        }
      });
      SpringDataMongoV3DriverBase driver = SpringDataMongoV3DriverProfessional.withDefaultLock(template);
      ((MongockMultiRunner) builder.setDriverMultiTenant(driver, tenants).buildRunner(migration)).runners.forEach(MongockRunner::execute);
      assertEquals(1, count(client.getDatabase("c")));
      assertEquals(1, count(client.getDatabase("d")));
    } finally {
      server.shutdownNow();
    }
  }

  @Test
  void multiRunnersRunInOrderAndReportFromTheirRunners() {
    MongockRunner first = mock(MongockRunner.class);
    MongockRunner second = mock(MongockRunner.class);
    // Only the second runner reports in progress and enabled; the first mock answers false to both
    // by default.
    when(second.isExecutionInProgress()).thenReturn(true);
    when(second.isEnabled()).thenReturn(true);
    new MongockMultiTenantRunner(List.of(first, second)).execute();
    InOrder order = inOrder(first, second);
    order.verify(first).execute();
    order.verify(second).execute();

    // Both multi-runner kinds report true here, although only the second of their runners does.
    for (MongockRunner multi : List.of(new MongockMultiTenantRunner(List.of(first, second)), new MongockMultiRunner(List.of(first, second), LicenseChecker.INSTANCE, null))) {
      assertTrue(multi.isExecutionInProgress());
      assertTrue(multi.isEnabled());
    }
    // With only the first runner, which answers false, isEnabled is false; the null licence key
    // does not affect these queries.
    assertFalse(new MongockMultiRunner(List.of(first), LicenseChecker.INSTANCE, null).isEnabled());
  }

  @Test
  void tenantSelectionIsPerThread() throws InterruptedException {
    TenantManager tenants = new TenantManagerDefault("a", "b");
    tenants.select("a");
    AtomicReference<String> seenByAnotherThread = new AtomicReference<>("none");
    // The other thread sees null although this thread selected a; the initial "none" shows that
    // its set call did run.
    Thread thread = new Thread(() -> seenByAnotherThread.set(tenants.getSelected()));
    thread.start();
    thread.join();
    assertNull(seenByAnotherThread.get());
    assertEquals("a", tenants.getSelected());
  }

  private static long count(MongoDatabase database) {
    // Counts documents in the collection where these drivers record their change entries.
    return database.getCollection("migrationChangeLog").countDocuments();
  }
}
