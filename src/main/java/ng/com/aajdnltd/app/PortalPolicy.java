/*
 * Static checks for portal addresses: trusted() accepts only https URLs on a fixed host list with
 * the default or 443 port and no user info, and origin() and section() build on it. documentUri()
 * and filename() vet content URIs and file names.
 */
package ng.com.aajdnltd.app;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public final class PortalPolicy {
    public static final String OFFICIAL = "https://www.portal.example/portal-entry?target=official";
    public static final String CUSTOMER = "https://customer.portal.example/app";
    public static final String INSTALL = "https://www.portal.example/install.html";
    private static final List<String> HOSTS = Arrays.asList(
        "www.portal.example",
        "portal.example",
        "official.portal.example",
        "customer.portal.example"
    );

    private PortalPolicy() {}

    public static boolean trusted(String value) {
        try {
            URI uri = URI.create(value);
            // getHost is matched case-sensitively against HOSTS, so an upper-case host fails; a
            // null or malformed value makes URI.create throw, giving false.
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && HOSTS.contains(uri.getHost());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static String origin(String value) {
        if (!trusted(value)) return "";
        return "https://" + URI.create(value).getHost();
    }

    public static boolean documentUri(String value) {
        try {
            URI uri = URI.create(value);
            return "content".equals(uri.getScheme())
                && uri.getRawAuthority() != null
                && !uri.getRawAuthority().isEmpty();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Maps a trusted customer portal URL to "customer", anything else to "official".
     */
    public static String section(String value) {
        return trusted(value)
            && "customer.portal.example".equals(URI.create(value).getHost())
                ? "customer"
                : "official";
    }

    public static String filename(String value) {
        // Characters other than letters, digits, '.', '_', space and '-' become '_', then leading
        // dots go: "../a/b.pdf" becomes "_a_b.pdf".
        String safe = (value == null ? "Example-report" : value)
            .replaceAll("[^\\p{L}\\p{N}._ -]", "_")
            .replaceAll("^\\.+", "");
        if (safe.trim().isEmpty()) return "Example-report";
        // The cut counts UTF-16 chars, keeping at most 120.
        return safe.substring(0, Math.min(safe.length(), 120));
    }
}
