/*
 * Validates a license key by parsing it as a token with a fixed public key, then logs its license
 * type, company and expiry date. It warns when the expiry falls within the warning window. A
 * missing, expired or otherwise unparseable key is logged inside a starred box and raised as a
 * MongockException, so a normal return from check means the key was accepted. The shared INSTANCE
 * uses the public key from LicenseConstants.
 */
package io.mongock.professional.runner.common.license;

import io.mongock.api.exception.MongockException;
import io.mongock.jwt.api.JwtExpiredException;
import io.mongock.jwt.api.JwtMongock;
import io.mongock.jwt.parser.JwtParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseChecker {

    private static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    public static final LicenseChecker INSTANCE = new LicenseChecker(LicenseConstants.JWT_PUBLIC_KEY);


    private final String jwtPublicKey;

    /**
     * Package-private, so code outside this package uses INSTANCE and cannot supply another key.
     */
    LicenseChecker(String jwtPublicKey) {
        this.jwtPublicKey = jwtPublicKey;
    }

    public void check(String licenseKey) throws MongockException {
        logger.info("Mongock checking License Key");

        // Null, empty or whitespace-only keys go straight to the "required" error; any other key
        // is trimmed and then parsed.
        if (licenseKey != null && !licenseKey.trim().isEmpty()) {

            try {
                JwtMongock jwtMongock =
                        new JwtParser(jwtPublicKey)
                                .parse(licenseKey.trim());
                logger.info(String.format(
                        "Mongock %s license for %s valid until %s",
                        jwtMongock.getLicenseType(),
                        jwtMongock.getCompanyName(),
                        jwtMongock.getExpiresAt().format(DateTimeFormatter.ISO_LOCAL_DATE)
                ));

                // Warns when expiry is earlier than now plus EXPIRATION_WARNING_DAYS, with now
                // taken in UTC: with 30 days, a key expiring in 10 days warns and one expiring in
                // 40 does not. This only logs; the check still succeeds.
                if (jwtMongock.getExpiresAt().isBefore(LocalDateTime.ofInstant(Instant.now().plus(LicenseConstants.EXPIRATION_WARNING_DAYS, ChronoUnit.DAYS), ZoneOffset.UTC))) {
                    logger.warn(formatPrettyMessage(
                            String.format("The provided License Key will expire soon (%s). To continue using Mongock without interruption, please renew it.",
                                    jwtMongock.getExpiresAt().format(DateTimeFormatter.ISO_LOCAL_DATE)
                            )
                    ));

                }

            } catch (JwtExpiredException ex) {
                // JwtExpiredException is caught ahead of the general handler, so an expired key
                // gets its own message instead of the "invalid" one.
                String message = String.format(
                        "The provided License Key is expired. For further details please visit: %s",
                        LicenseConstants.LICENSE_EXPIRED_URL);
                logger.error(formatPrettyMessage(message));
                throw new MongockException(message);

            } catch (Exception ex) {
                String message = String.format(
                        "The provided License Key is invalid. For further details please visit: %s",
                        LicenseConstants.LICENSE_SETUP_URL);
                logger.error(formatPrettyMessage(message));
                // A MongockException from parsing is rethrown as is and keeps its own message,
                // even though the "invalid" message was logged; any other failure is replaced by
                // that message, without the cause.
                if (ex instanceof MongockException) {
                    throw (MongockException) ex;
                }
                throw new MongockException(message);
            }

        } else {
            String message = String.format(
                    "The license key is required and it has not been provided. For further details please visit: %s",
                    LicenseConstants.LICENSE_SETUP_URL);
            logger.error(formatPrettyMessage(message));
            throw new MongockException(message);
        }

    }

    /**
     * Boxes the message in asterisks, with a width of the message length plus 6 to fit "*  message
     * *". For "abc", the border is 9 stars, each padding row is a star, 7 spaces and a star, and
     * the middle row is "*  abc  *". Two leading line separators start the box below the log
     * line's prefix.
     */
    private String formatPrettyMessage(String message) {
        int separatorCols = message.length() + 6;
        String topBottomLine = String.format("%"+ separatorCols + "s", "").replace(' ', '*');
        StringBuilder sb = new StringBuilder();
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append(topBottomLine);
        sb.append(System.lineSeparator());
        sb.append(String.format("*%"+(separatorCols-2)+"s*","")  );
        sb.append(System.lineSeparator());
        sb.append(String.format("*  %s  *",message));
        sb.append(System.lineSeparator());
        sb.append(String.format("*%"+(separatorCols-2)+"s*","")  );
        sb.append(System.lineSeparator());
        sb.append(topBottomLine);
        sb.append(System.lineSeparator());
        return sb.toString();
    }
}
