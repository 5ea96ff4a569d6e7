/*
 * Holds the fixed values LicenseChecker reads: the help links in its error messages, the public
 * key its shared instance parses license tokens with, and how many days before expiry it starts
 * warning.
 */
package io.mongock.professional.runner.common.license;

public class LicenseConstants {

    public static final String LICENSE_SETUP_URL = "https://docs.example/setup-license";
    public static final String LICENSE_EXPIRED_URL = "https://docs.example/setup-license";
    public static final String JWT_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArFIbkOClch4ugu53hzR3YSAoI14vEnJw4QzZ4nZmd+4qdeG9EbvDw+yf8aH3QemGpbmMyXxoFXMORJogUBI7Id2nVnHtMjfL3oXKtfscWQpsreG6QWmp9zIJ8C46sMh+6faZRbZcagiZkenkDDmMSC38BrjQeMCaIHI5fEoEFHKgIQZuQX7KPGqQ/KFLzrImj+1mmIa19o8KrZ6Lx2TDUfLLO1H9JSek+KERsKBg8CLlXYp07a2w8aGTSQ9iM/zbJvX9pvCFvxc5ZKwGAgb9nOviMPTpIAvKROuQEGa9lq94M0fIJQdtwGwJpRl1vlZzSzT9ALtsmbvtvKSqolYemwIDAQAB";

    /**
     * Warning window in days; LicenseChecker warns when a key expires before now plus this many
     * days.
     */
    public static final int EXPIRATION_WARNING_DAYS = 30;

}
