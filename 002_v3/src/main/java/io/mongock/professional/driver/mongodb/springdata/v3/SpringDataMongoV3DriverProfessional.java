/*
 * Builds a Spring Data MongoDB driver over a MongoTemplate and fixes its lock timings: how long an
 * acquired lock is held, when to stop trying to acquire it, and how often to retry. The default
 * factory hands fixed values to the lock-strategy factory, which calls the protected constructor,
 * so callers get instances only through the static methods. A separate factory returns a new
 * MultiTenantDriverImpl typed to this driver.
 */
package io.mongock.professional.driver.mongodb.springdata.v3;

import io.mongock.driver.mongodb.springdata.v3.SpringDataMongoV3DriverBase;
import io.mongock.professional.driver.common.driver.MultiTenantDriverImpl;
import io.mongock.utils.annotation.NotThreadSafe;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Implementation of MongockDriver for MongoDB using SpringData and
 * {@link MongoTemplate}
 *
 */
@NotThreadSafe
public class SpringDataMongoV3DriverProfessional extends SpringDataMongoV3DriverBase {


  /**
   * Protected so instances come from the static factories; all three timings pass unchanged to the
   * base driver.
   */
  protected SpringDataMongoV3DriverProfessional(MongoTemplate mongoTemplate, long lockAcquiredForMillis, long lockQuitTryingAfterMillis, long lockTryFrequencyMillis) {
    super(mongoTemplate, lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
  }

  /**
   * Use the default lock strategy
   *
   * @param mongoTemplate The spring data {@link MongoTemplate}
   * @return driver instance
   */
  public static SpringDataMongoV3DriverProfessional withDefaultLock(MongoTemplate mongoTemplate) {
    // Defaults: lock held for 60000 ms, give up after 1000 * 60 * 3 = 180000 ms (three minutes),
    // retry every 1000 ms.
    return withLockStrategy(mongoTemplate, 60000, 1000 * 60 * 3, 1000);
  }

  public static SpringDataMongoV3DriverProfessional withLockStrategy(MongoTemplate mongoTemplate,
                                                                     long lockAcquiredForMillis,
                                                                     long lockQuitTryingAfterMillis,
                                                                     long lockTryFrequencyMillis) {
    return new SpringDataMongoV3DriverProfessional(mongoTemplate, lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
  }

  /**
   * Takes no template or timings, unlike the other factories.
   */
  public static MultiTenantDriverImpl<SpringDataMongoV3DriverProfessional> multiTenant() {
    return new MultiTenantDriverImpl<>();
  }
}
