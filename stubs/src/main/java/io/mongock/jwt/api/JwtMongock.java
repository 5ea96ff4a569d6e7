// Stand-in for the base framework: the claims read from a verified licence token.
package io.mongock.jwt.api;

import java.time.LocalDateTime;

public class JwtMongock {

  private final String companyName;
  private final String licenseType;
  private final LocalDateTime expiresAt;

  public JwtMongock(String companyName, String licenseType, LocalDateTime expiresAt) {
    this.companyName = companyName;
    this.licenseType = licenseType;
    this.expiresAt = expiresAt;
  }

  public String getCompanyName() {
    return companyName;
  }

  public String getLicenseType() {
    return licenseType;
  }

  // In UTC
  public LocalDateTime getExpiresAt() {
    return expiresAt;
  }
}
