/*
 * Checks two behaviours of the multi-tenant driver holder using Mockito mocks. Validation runs the
 * tenants in insertion order and stops at the first that throws. The legacy change-log class comes
 * from the first tenant that also implements DriverLegaciable, and an exception is thrown when no
 * tenant does.
 */
package io.mongock.professional.driver.common.driver;

import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.driver.DriverLegaciable;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

class MultiTenantDriverImplTest {

  @Test
  void validationStopsAtTheFirstFailingTenant() {
    ConnectionDriver valid = mock(ConnectionDriver.class);
    ConnectionDriver invalid = mock(ConnectionDriver.class);
    ConnectionDriver unchecked = mock(ConnectionDriver.class);
    // Only the middle tenant fails, so the first must have been validated and the third never
    // reached.
    doThrow(new MongockException("invalid")).when(invalid).runValidation();
    MultiTenantDriverImpl<ConnectionDriver> drivers = new MultiTenantDriverImpl<>()
        .addTenant(valid).addTenant(invalid).addTenant(unchecked);

    // addTenant returns the holder and keeps insertion order, which the stop-at-first check
    // depends on.
    assertEquals(List.of(valid, invalid, unchecked), drivers.getTenants());
    assertThrows(MongockException.class, drivers::runValidation);
    verify(valid).runValidation();
    verify(unchecked, never()).runValidation();
  }

  @Test
  void legacyClassComesFromTheFirstLegacyCapableTenant() {
    ConnectionDriver plain = mock(ConnectionDriver.class);
    // extraInterfaces makes these two mocks implement DriverLegaciable as well, while plain does
    // not.
    ConnectionDriver first = mock(ConnectionDriver.class, withSettings().extraInterfaces(DriverLegaciable.class));
    ConnectionDriver second = mock(ConnectionDriver.class, withSettings().extraInterfaces(DriverLegaciable.class));
    doReturn(String.class).when((DriverLegaciable) first).getLegacyMigrationChangeLogClass(true);
    doReturn(Integer.class).when((DriverLegaciable) second).getLegacyMigrationChangeLogClass(true);

    // plain sits first and is skipped rather than causing a failure; of the two legacy tenants,
    // String.class from the earlier one wins over Integer.class.
    assertEquals(String.class, new MultiTenantDriverImpl<>().addTenant(plain).addTenant(first).addTenant(second)
        .getLegacyMigrationChangeLogClass(true));
    assertThrows(MongockException.class, () -> new MultiTenantDriverImpl<>().addTenant(plain)
        .getLegacyMigrationChangeLogClass(true));
  }
}
