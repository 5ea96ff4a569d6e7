/*
 * Builds a MongoDB sync-driver for one client and database, passing its three lock timing values
 * unchanged to the base class. Static factories create it: one with fixed default timings, one
 * with timings the caller chooses, and one returning a new multi-tenant wrapper typed on this
 * driver.
 */
package io.mongock.professional.driver.mongodb.sync.v4.driver;

import com.mongodb.client.MongoClient;

import io.mongock.driver.mongodb.sync.v4.driver.MongoSync4DriverBase;
import io.mongock.professional.driver.common.driver.MultiTenantDriverImpl;

public class MongoSync4DriverProfessional extends MongoSync4DriverBase {




    /**
     * Protected, so code outside the package and subclasses must create instances through the
     * static factories.
     */
    protected MongoSync4DriverProfessional(MongoClient mongoClient, String databaseName,
                                    long lockAcquiredForMillis, long lockQuitTryingAfterMillis,
                                    long lockTryFrequencyMillis) {
        super(mongoClient, databaseName, lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
    }


    // Lock held for 1 minute, give up after 3 minutes, retry every second
    public static MongoSync4DriverProfessional withDefaultLock(MongoClient mongoClient, String databaseName) {
        // Delegates rather than calling the constructor, so defaults and custom timings share one
        // construction path.
        return withLockStrategy(mongoClient, databaseName,
                60000L,
                180000L,
                1000L);
    }

    public static MongoSync4DriverProfessional withLockStrategy(MongoClient mongoClient, String databaseName,
                                                   long lockAcquiredForMillis,
                                                   long lockQuitTryingAfterMillis,
                                                   long lockTryFrequencyMillis) {
        // Each call makes a new driver; nothing is cached or shared between calls.
        return new MongoSync4DriverProfessional(mongoClient, databaseName, lockAcquiredForMillis,
                lockQuitTryingAfterMillis, lockTryFrequencyMillis);
    }


    public static MultiTenantDriverImpl<MongoSync4DriverProfessional> multiTenant() {
        // Returns a new wrapper on every call.
        return new MultiTenantDriverImpl<>();
    }


}
