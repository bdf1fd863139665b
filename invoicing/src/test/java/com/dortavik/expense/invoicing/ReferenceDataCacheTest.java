/*
 * Checks that a cache refresh reloads location and SSO-token data into Hazelcast and that the
 * location endpoint serves from it. The maps and the list are cleared first, so anything found
 * afterwards came from the refresh.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.hazelcast.core.HazelcastInstance;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class ReferenceDataCacheTest extends InvoicingTestBase {

  @Autowired
  private HazelcastInstance hazelcastInstance;

  @Test
  public void refreshFillsTheCacheThatLocationsAreServedFrom() {
    hazelcastInstance.getMap("primeLocations").clear();
    hazelcastInstance.getMap("zoomLocations").clear();
    hazelcastInstance.getList("ssoToken").clear();

    call(HttpMethod.GET, "/cache/refresh", null);

    // Prime hubs get their state from the pincode, meta-store locations from the state name
    assertEquals(codes("BLR-HSR-HUB"), locations("PRIME", "IN-KA"));
    assertEquals(codes("BOMPC1", "PNQPC1"), locations("ZOOM", "IN-MH"));
    // The first token in the refreshed list must be accepted by the outside SSO check as belonging
    // to expense-system.
    String serviceToken = (String) hazelcastInstance.getList("ssoToken").get(0);
    JsonNode check = new RestTemplate().getForObject(OUTSIDE + "/sso/check?token=" + serviceToken,
        JsonNode.class);
    assertEquals("expense-system", check.path("response").asText());
  }

  /**
   * Collects the ouCode of each location served for a line of business and state into a sorted
   * set, so the comparison ignores order and duplicates.
   */
  private Set<String> locations(String lineOfBusiness, String stateCode) {
    Set<String> codes = new TreeSet<>();
    call(HttpMethod.GET, "/cache/location/" + lineOfBusiness + "/" + stateCode, null)
        .path("response").forEach(location -> codes.add(location.path("ouCode").asText()));
    return codes;
  }

  private static Set<String> codes(String... codes) {
    return new TreeSet<>(Arrays.asList(codes));
  }
}
