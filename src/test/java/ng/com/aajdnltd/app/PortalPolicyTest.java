/*
 * Unit tests fix PortalPolicy's rules for accepting portal URLs, deriving an origin and section
 * label, accepting content URIs and bounding download filenames; each test calls only its static
 * methods.
 */
package ng.com.aajdnltd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalPolicyTest {
  /**
   * Only https on portal.example, with no port or port 443 and no user part, passes; the host must
   * match exactly and in case, so an uppercase or suffixed host fails, as do null and a URL
   * containing a space.
   */
  @Test public void trustedNeedsHttpsKnownHostDefaultPortAndNoUser() {
    assertTrue(PortalPolicy.trusted(PortalPolicy.CUSTOMER));
    assertTrue(PortalPolicy.trusted("https://portal.example:443/a"));
    assertFalse(PortalPolicy.trusted("http://portal.example/a"));
    assertFalse(PortalPolicy.trusted("https://portal.example:8443/a"));
    assertFalse(PortalPolicy.trusted("https://me@portal.example/a"));
    assertFalse(PortalPolicy.trusted("https://PORTAL.example/a"));
    assertFalse(PortalPolicy.trusted("https://portal.example.evil.example/a"));
    assertFalse(PortalPolicy.trusted(null));
    assertFalse(PortalPolicy.trusted("https://portal.example/a b"));
  }

  /**
   * origin drops the path and gives "" for a foreign host; section ignores the query, and an http
   * customer URL is labelled official.
   */
  @Test public void originAndSectionFollowTrust() {
    assertEquals("https://www.portal.example", PortalPolicy.origin(PortalPolicy.OFFICIAL));
    assertEquals("", PortalPolicy.origin("https://other.example/"));
    assertEquals("customer", PortalPolicy.section(PortalPolicy.CUSTOMER + "?x=1"));
    assertEquals("official", PortalPolicy.section("https://official.portal.example/"));
    assertEquals("official", PortalPolicy.section("http://customer.portal.example/"));
  }

  /**
   * Both a host authority and the content scheme are required; an empty authority or a space
   * fails.
   */
  @Test public void documentUriNeedsContentSchemeAndAuthority() {
    assertTrue(PortalPolicy.documentUri("content://com.android.providers.downloads/document/7"));
    assertFalse(PortalPolicy.documentUri("content:///document/7"));
    assertFalse(PortalPolicy.documentUri("file:///sdcard/a.pdf"));
    assertFalse(PortalPolicy.documentUri("content://a b/c"));
  }

  /**
   * "../a/b.pdf" becomes "_a_b.pdf", so the leading "../" collapses to one underscore and the
   * inner slash to another.
   */
  @Test public void filenameReplacesUnsafeCharactersAndBounds() {
    assertEquals("_a_b.pdf", PortalPolicy.filename("../a/b.pdf"));
    assertEquals("Rahoto 2026-1.pdf", PortalPolicy.filename("Rahoto 2026-1.pdf"));
    assertEquals("Example-report", PortalPolicy.filename(null));
    assertEquals("Example-report", PortalPolicy.filename("..."));
    assertEquals(120, PortalPolicy.filename("a".repeat(200)).length());
  }
}
