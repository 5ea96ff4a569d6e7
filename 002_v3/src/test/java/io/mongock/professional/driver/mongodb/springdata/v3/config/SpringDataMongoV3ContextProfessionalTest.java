/*
 * Runs the Spring Data MongoDB v3 auto-configuration against an in-memory MongoDB server. One
 * server and client are started per class, and every context gets a MongoTemplate on database
 * "spring". The tests check three things: that Spring Boot's auto-configuration imports list the
 * context class, that the driver it creates uses the configuration's lock timings, and that no
 * driver bean exists without a configuration bean or when mongock.enabled is false.
 */
package io.mongock.professional.driver.mongodb.springdata.v3.config;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.lock.LockManager;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.driver.mongodb.springdata.v3.SpringDataMongoV3DriverProfessional;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.mongodb.core.MongoTemplate;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringDataMongoV3ContextProfessionalTest {

  private static MongoServer server;
  private static MongoClient client;

  /**
   * Each with call returns a new runner, so tests add beans to their own copy and this base stays
   * without a configuration. The template supplier reads the static client only when a context
   * starts, which is after startServer has set it.
   */
  private final ApplicationContextRunner runner = new ApplicationContextRunner()
      .withConfiguration(AutoConfigurations.of(SpringDataMongoV3ContextProfessional.class))
      .withBean(MongoTemplate.class, () -> new MongoTemplate(client, "spring"));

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

  @Test
  void springBootFindsTheContext() {
    List<String> autoConfigurations = new ArrayList<>();
    // Reads the auto-configuration import lists found on the classpath, so this fails if the
    // context class is not registered there.
    ImportCandidates.load(AutoConfiguration.class, null).forEach(autoConfigurations::add);
    assertTrue(autoConfigurations.contains(SpringDataMongoV3ContextProfessional.class.getName()));
  }

  @Test
  void makesTheDriverWithTheConfigurationsLockTimings() {
    MongockConfigurationProfessional config = new MongockConfigurationProfessional();
    // Quitting after 200 ms and retrying every 50 ms makes the second acquire below fail after
    // roughly 200 ms instead of the default three minutes.
    config.setLockQuitTryingAfterMillis(200);
    config.setLockTryFrequencyMillis(50);
    runner.withBean(MongockConfigurationProfessional.class, () -> config).run(context -> {
      SpringDataMongoV3DriverProfessional driver = context.getBean(SpringDataMongoV3DriverProfessional.class);
      // The first manager holds the lock for the default minute, so another acquire through
      // getLockManager must throw. try-with-resources closes the holder afterwards.
      try (LockManager held = driver.getLockManager()) {
        held.acquireLockDefault();
        assertThrows(MongockException.class, driver.getLockManager()::acquireLockDefault);
      }
    });
  }

  @Test
  void makesNoDriverWhenDisabledOrWithoutConfiguration() {
    // A runner with no MongockConfigurationProfessional bean makes no driver, and neither does one
    // that has the bean but sets mongock.enabled=false.
    runner.run(context -> assertTrue(context.getBeansOfType(ConnectionDriver.class).isEmpty()));
    runner.withPropertyValues("mongock.enabled=false")
        .withBean(MongockConfigurationProfessional.class, MongockConfigurationProfessional::new)
        .run(context -> assertTrue(context.getBeansOfType(ConnectionDriver.class).isEmpty()));
  }
}
