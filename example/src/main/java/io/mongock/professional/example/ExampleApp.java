/*
 * Runs a multi-tenant migration for two databases, tenant-a and tenant-b, that share one
 * MongoClient, and declares the two change units that the migration picks up. main chooses the
 * connection, builds a configuration that scans this class's package, and sets up one driver per
 * tenant, each with its own default lock. It then runs an operation aimed at add-index. A
 * MongockException from building or running is printed instead of being thrown. The in-memory
 * server, when one was started, is shut down whatever the outcome.
 */
package io.mongock.professional.example;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackExecution;
import io.mongock.api.exception.MongockException;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.driver.mongodb.sync.v4.driver.MongoSync4DriverProfessional;
import io.mongock.professional.runner.common.RunnerBuilderProfessionalDefault;
import io.mongock.professional.runner.common.executor.operation.migrate.MigrateUpToChangeOperation;

import java.util.List;

/**
 * Migrates two tenants' databases up to the change unit "add-index" through the runner builder.
 * Arguments: the licence key, then a MongoDB URI; without a URI an in-process server on loopback serves.
 */
public class ExampleApp {

    public static void main(String[] args) {
        // With two or more arguments no server is made, so server also decides which URI is used
        // and whether anything is shut down later: args {key} starts the in-memory server, args
        // {key, uri} does not.
        MongoServer server = args.length > 1 ? null : new MongoServer(new MemoryBackend());
        // bindAndGetConnectionString binds the in-memory server on loopback and returns its URI;
        // with no arguments at all the licence key below is null.
        String uri = server == null ? args[1] : server.bindAndGetConnectionString();
        // The client is closed before the finally block runs, so the server is stopped only after
        // the client is gone.
        try (MongoClient client = MongoClients.create(uri)) {
            MongockConfigurationProfessional config = new MongockConfigurationProfessional();
            // getPackageName gives io.mongock.professional.example, so the scan reaches both
            // nested change units below.
            config.setMigrationScanPackage(List.of(ExampleApp.class.getPackageName()));
            // Both tenant drivers wrap the same client but name different databases.
            new RunnerBuilderProfessionalDefault(config)
                    .setLicenseKey(args.length > 0 ? args[0] : null)
                    .setDriver(MongoSync4DriverProfessional.multiTenant()
                            .addTenant(MongoSync4DriverProfessional.withDefaultLock(client, "tenant-a"))
                            .addTenant(MongoSync4DriverProfessional.withDefaultLock(client, "tenant-b")))
                    .buildRunner(new MigrateUpToChangeOperation("add-index"))
                    .execute();
            System.out.println("Migrated tenant-a and tenant-b up to add-index");
        } catch (MongockException ex) {
            // Only MongockException is caught; any other exception propagates after the finally
            // block has stopped the server.
            System.out.println("Not run: " + ex.getMessage());
        } finally {
            if (server != null) {
                server.shutdownNow();
            }
        }
    }

    /**
     * order is a string; "1" puts create-clients ahead of add-index. Both of its methods only
     * print.
     */
    @ChangeUnit(id = "create-clients", order = "1", author = "example")
    public static class CreateClients {

        @Execution
        public void execution() {
            System.out.println("create-clients: executed");
        }

        @RollbackExecution
        public void rollback() {
            System.out.println("create-clients: rolled back");
        }
    }

    /**
     * This id must match the string given to MigrateUpToChangeOperation in main; renaming one
     * without the other breaks that link.
     */
    @ChangeUnit(id = "add-index", order = "2", author = "example")
    public static class AddIndex {

        @Execution
        public void execution() {
            System.out.println("add-index: executed");
        }

        @RollbackExecution
        public void rollback() {
            System.out.println("add-index: rolled back");
        }
    }
}
