/*
 * Builds MongoDB 3 core drivers configured with lock timing, through a preset factory, a fully
 * parameterized factory, or a multi-tenant wrapper. Each single-tenant factory ends in the
 * protected constructor, which hands every setting unchanged to the base driver.
 */
package io.mongock.professional.driver.mongodb.v3.driver;

import com.mongodb.client.MongoClient;

import io.mongock.driver.mongodb.v3.driver.MongoCore3DriverBase;
import io.mongock.professional.driver.common.driver.MultiTenantDriverImpl;

public class MongoCore3DriverProfessional extends MongoCore3DriverBase {

  protected MongoCore3DriverProfessional(MongoClient mongoClient, String databaseName, long lockAcquiredForMillis, long lockQuitTryingAfterMillis, long lockTryFrequencyMillis) {
    super(mongoClient, databaseName, lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
  }

  /**
   * Preset lock timing: held for 60,000 ms (1000 × 60), acquisition abandoned after 180,000 ms (3
   * × 1000 × 60), retried every 1,000 ms.
   */
  public static MongoCore3DriverProfessional withDefaultLock(MongoClient mongoClient, String databaseName) {
    return withLockStrategy(mongoClient,
        databaseName,
        1000L * 60L,
        3 * 1000L * 60L,
        1000L);
  }

  public static MongoCore3DriverProfessional withLockStrategy(MongoClient mongoClient,
                                                              String databaseName,
                                                              long lockAcquiredForMillis,
                                                              long lockQuitTryingAfterMillis,
                                                              long lockTryFrequencyMillis) {
    return new MongoCore3DriverProfessional(mongoClient,
        databaseName,
        lockAcquiredForMillis,
        lockQuitTryingAfterMillis,
        lockTryFrequencyMillis);
  }
  /**
   * Each call creates a new multi-tenant driver typed to this class, with no client or database
   * supplied here.
   */
  public static MultiTenantDriverImpl<MongoCore3DriverProfessional> multiTenant(){
    return new MultiTenantDriverImpl<>();
  }
}
