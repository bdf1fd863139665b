/*
 * Keeps cluster-shared caches on Hazelcast: one SSO access token in a distributed list, location
 * maps for the ZOOM and PRIME lines of business, and expense components keyed by name. init (also
 * reached through refreshCache) stores a fresh token, then loads locations and expenses, and each
 * of those loads takes its bearer token from getSsoToken. The lookup methods read the maps by name
 * on each call. When a location code or expense component is missing, they reload from the remote
 * clients once before giving up, so a lookup can make network calls. Hazelcast names the
 * structures, so every member of the cluster reads and writes the same data.
 */
package com.dortavik.expense.invoicing.cache.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.dortavik.compass.vendorcontractapi.dto.PrimeLocationResponseDTO;
import com.dortavik.compass.vendorcontractapi.dto.VendorLocationDTO;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.MetaStoreClient;
import com.dortavik.expense.invoicing.client.PrimeLocationClient;
import com.dortavik.expense.invoicing.client.VMSClient;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.meta.dtos.LocationDTO;
import com.dortavik.meta.dtos.PincodeDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.vms.dtos.ExpenseComponentDTO;
import com.dortavik.vms.enums.ExpenseNature;
import com.dortavik.vms.enums.ExpenseType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class CacheFactoryImpl implements ICacheFactory {

  private static final Logger log = LoggerFactory.getLogger(CacheFactoryImpl.class);

  /**
   * The trailing space separates the scheme from the token, so "abc" becomes "Bearer abc".
   */
  private static final String BEARER_PREFIX = "Bearer ";

  /**
   * Injected from the sso.username property and passed with ssoPassword to the SSO service
   * whenever a new token has to be fetched.
   */
  @Value("${sso.username}")
  private String ssoUsername;

  @Value("${sso.password}")
  private String ssoPassword;

  /**
   * Source of every cache used here, looked up by name: the "ssoToken" list, the "primeLocations"
   * and "zoomLocations" maps, the "expenseComponents" map and the "estimateMatching" topic.
   */
  @Autowired
  private HazelcastInstance hazelcastInstance;

  @Autowired
  private MetaStoreClient metaStoreClient;

  @Autowired
  private PrimeLocationClient primeLocationClient;

  @Autowired
  private VMSClient vmsClient;

  /**
   * Set to the distributed "ssoToken" list during init; getSsoToken looks the list up again by
   * name instead of reading this field.
   */
  private static List<String> ssoToken;

  @Autowired
  private SsoService ssoService;

  @Autowired
  private StateCacheService stateCacheService;

  /**
   * Fills every cache in a fixed order: token, then locations, then expenses. Any failure in these
   * remote calls propagates and fails bean creation.
   */
  @PostConstruct
  public void init() {
     ssoToken = hazelcastInstance.getList("ssoToken");
    if(ssoToken == null){
      ssoToken = new ArrayList(0);
    }
    // The list is emptied before the add so it holds exactly one token, the one getSsoToken reads
    // with findFirst.
    ssoToken.clear();
    // Fetched straight from SSO without checking the cached value, so each init replaces the
    // shared token for the whole cluster.
    ssoToken.add(doGetToken());
    // Both loads below call getSsoToken for their bearer header, so the token has to be stored
    // first; if it validates, no second fetch happens.
    refreshLocations();
    getExpenses();
  }

  /**
   * Reloads everything by rerunning init, which includes a new token fetch, rather than refreshing
   * only the data maps.
   */
  @Override
  public void refreshCache() {
    init();
  }

  /**
   * Returns the cached token if the SSO service confirms it. Otherwise it fetches a new one and
   * replaces the list content. Each call makes at least one remote validation call, and two when
   * the token has to be renewed.
   */
  @Override
  public String getSsoToken() {
    List<String> ssoTokenList = hazelcastInstance.getList("ssoToken");
    // An empty list gives null here, which the check below treats like an invalid token.
    String ssoToken = ssoTokenList.stream().findFirst().orElse(null);

    // Short-circuit order matters: a null token is never sent for validation.
    if (ssoToken == null || !isValidTokenCached(ssoToken)) {
      ssoToken = doGetToken();
      // Clear then add keeps the one-element shape that findFirst depends on.
      ssoTokenList.clear();
      ssoTokenList.add(ssoToken);
    }
    return ssoToken;
  }



  /**
   * Asks the SSO service for a token with the configured credentials. Any status other than
   * SUCCESS is logged and turned into an ExpenseInvoicingException, so callers never receive a
   * token from a failed request.
   */
  private String doGetToken() {
    Response<String> tokenResponse = ssoService.getUserAccessToken(ssoUsername, ssoPassword);
    if (!Response.RequestStatus.SUCCESS.equals(tokenResponse.getStatus())) {
      log.error("failed to fetch token {}, {}", tokenResponse.getResponse(), ssoUsername);
      throw new ExpenseInvoicingException("Unable to fetch token from sso");
    }
    return tokenResponse.getResponse();
  }

  /**
   * The token counts as valid only when the SSO check returns SUCCESS; any other status leads
   * getSsoToken to fetch a new token.
   */
  private boolean isValidTokenCached(String token) {
    Response<String> response = ssoService.checkUserAccessToken(token);
    return Response.RequestStatus.SUCCESS.equals(response.getStatus());
  }

  /**
   * Builds the Authorization header value from the current token, so it carries the same
   * validation and renewal cost as getSsoToken.
   */
  @Override
  public String getBearerToken() {
    return BEARER_PREFIX + this.getSsoToken();
  }

  /**
   * Hazelcast topics are shared across the cluster by name, so messages published to
   * "estimateMatching" reach subscribers on every member.
   */
  @Override
  public ITopic<ImmutablePair<String, String>> getEstimateMatchingTopic() {
    return hazelcastInstance.getTopic("estimateMatching");
  }

  /**
   * Syncs both location maps from their sources. PRIME locations come from the prime location
   * client, enriched with state codes through a pin code lookup. ZOOM locations come from the meta
   * store. For each source, an empty response leaves that map as it was, so an outage upstream
   * does not wipe the cache.
   */
  @Override
  public void refreshLocations() {
    log.info("Getting locations...");
    Map<String, VendorLocationDTO> primeLocation = hazelcastInstance.getMap("primeLocations");
    Map<String, VendorLocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");

    // Each of the two remote reads asks getSsoToken separately, so the token is validated again
    // before each one.
    List<PrimeLocationResponseDTO> primeLocationResponseDTOList = primeLocationClient
      .getLocations(BEARER_PREFIX + getSsoToken());
    if (primeLocationResponseDTOList.size() > 0) {
      // The new data is built in a local map first; the shared map only sees a bulk put and
      // removals of stale keys.
      Map<String, VendorLocationDTO> freshPrimeLocation = new HashMap<>();
      // All pin codes are gathered so the meta store resolves them in one call instead of one call
      // per location.
      List<String> primePincodeList = primeLocationResponseDTOList.stream()
        .map(PrimeLocationResponseDTO::getPinCode).collect(Collectors.toList());
      Map<String, PincodeDTO> pincodeDTOMap = metaStoreClient
        .getPincodesInfo(primePincodeList)
        .getResponse();
      // Keyed by display name, the same value convert stores as ouCode; if two entries share a
      // display name, the later one wins.
      primeLocationResponseDTOList.forEach((primeLocationResponseDTO) -> {
        freshPrimeLocation.put(primeLocationResponseDTO.getDisplayName(),
          convert(primeLocationResponseDTO, pincodeDTOMap));
      });
      // Putting before pruning keeps current codes readable throughout the update. For example,
      // cached {A, B} and fresh {B, C} become {A, B, C}, then {B, C}.
      primeLocation.putAll(freshPrimeLocation);
      // The keys are copied into a list so that removing entries does not change the collection
      // being streamed.
      new ArrayList<>(primeLocation.keySet()).stream()
        .filter(code -> !freshPrimeLocation.containsKey(code)).forEach(primeLocation::remove);
    }
    List<LocationDTO> metaLocationList = metaStoreClient
      .fetchAllLocations(BEARER_PREFIX + getSsoToken())
      .getResponse();
    // Same replace-then-prune pattern as for PRIME, keyed by the meta store location code.
    if (metaLocationList.size() > 0) {
      Map<String, VendorLocationDTO> freshZoomLocation = new HashMap<>();
      metaLocationList.forEach((metaLocation) -> {
        freshZoomLocation.put(metaLocation.getCode(), convert(metaLocation));
      });
      zoomLocation.putAll(freshZoomLocation);
      new ArrayList<>(zoomLocation.keySet()).stream()
        .filter(code -> !freshZoomLocation.containsKey(code)).forEach(zoomLocation::remove);
    }
  }

  /**
   * Replaces the expense component cache with the VMS response. It does so only when the response
   * has no error message and a non-empty list; otherwise the cache keeps its previous content.
   */
  @Override
  public void getExpenses() {
    log.info("Getting expenses...");
    Map<String, ExpenseComponentDTO> expenses = hazelcastInstance.getMap("expenseComponents");
    com.dortavik.finance.response.Response<List<ExpenseComponentDTO>> expenseList = vmsClient
      .getExpenses(BEARER_PREFIX + getSsoToken());
    if (StringUtils.isBlank(expenseList.getErrorMessage()) &&
      !CollectionUtils.isEmpty(expenseList.getResponse())) {
      // Unlike refreshLocations, the map is emptied before refilling, so components missing from a
      // successful response are dropped. Between the clear and the puts, readers can find the map
      // empty or partly filled.
      expenses.clear();
      // Keyed by component name; a duplicate name keeps the last component in the list.
      expenseList.getResponse()
        .forEach((ExpenseComponentDTO expenseComponentDTO) -> expenses
          .put(expenseComponentDTO.getName(), expenseComponentDTO));
    }
  }

  /**
   * Returns the given codes that are not keys of the cached map for the line of business, without
   * reloading first. For example, ouCodes {A, B} against ZOOM keys {B, C} gives {A}.
   */
  @Override
  public Set<String> getInvalidLocationCodes(LineOfBusiness lineOfBusiness, Set<String> ouCodes) {
    Set<String> difference = null;
    switch (lineOfBusiness) {
      case ZOOM:
        Map<String, VendorLocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");
        // Guava's Sets.difference returns an unmodifiable view rather than a copy, so the result
        // is read-only.
        difference = Sets.difference(ouCodes, zoomLocation.keySet());
        break;
      case PRIME:
        Map<String, VendorLocationDTO> primeLocation = hazelcastInstance.getMap("primeLocations");
        difference = Sets.difference(ouCodes, primeLocation.keySet());
        break;
      // Any other line of business fails fast instead of returning an empty or null set.
      default:
        throw new UnsupportedOperationException(
          "Line of business " + lineOfBusiness + " not supported yet");
    }
    return difference;
  }

  /**
   * Looks up the component, reloads all expenses once on a miss, and throws
   * ExpenseInvoicingException if the component is still unknown. A component cached without a type
   * yields null rather than an error.
   */
  @Override
  public ExpenseType getExpenseType(String expenseComponent) {
    Map<String, ExpenseComponentDTO> map = hazelcastInstance.getMap("expenseComponents");
    if ( !map.containsKey(expenseComponent)) {
      // The full reload runs on every miss, so repeated lookups of an unknown name each cost a VMS
      // call.
      getExpenses();
    }
    // The map reference from before stays valid after getExpenses because both resolve the same
    // named Hazelcast map.
    if ( !map.containsKey(expenseComponent)) {
      throw new ExpenseInvoicingException(
        "Invalid component " + expenseComponent);
    }
    return Optional.ofNullable(map.get(expenseComponent).getExpenseType()).orElse(null);
  }

  /**
   * Same miss-reload-throw sequence as getExpenseType, returning the nature field instead; a
   * cached component with no nature yields null.
   */
  @Override
  public ExpenseNature getExpenseNature(String expenseComponent) {
    Map<String, ExpenseComponentDTO> map = hazelcastInstance.getMap("expenseComponents");
    if ( !map.containsKey(expenseComponent)) {
      getExpenses();
    }
    if ( !map.containsKey(expenseComponent)) {
      throw new ExpenseInvoicingException(
        "Invalid component " + expenseComponent);
    }
    return Optional.ofNullable(map.get(expenseComponent).getExpenseNature()).orElse(null);
  }

  /**
   * Resolves a location code to its address. It checks ZOOM before PRIME, so a code present in
   * both returns the ZOOM address. When the code is unknown even after one reload, the code itself
   * comes back as the fallback.
   */
  @Override
  public String getAddressByCode(String ouCode) {
    // A blank code is returned as given, so null stays null and whitespace stays whitespace, and
    // no reload is triggered.
    if (StringUtils.isBlank(ouCode)) {
      return ouCode;
    }
    Map<String, VendorLocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");
    Map<String, VendorLocationDTO> primeLocation = hazelcastInstance.getMap("primeLocations");
    // The reload is triggered only when neither map knows the code; each unknown code costs a full
    // location sync.
    if ((!zoomLocation.containsKey(ouCode) && !primeLocation.containsKey(ouCode))) {
      refreshLocations();
    }
    if (zoomLocation.containsKey(ouCode)) {
      return zoomLocation.get(ouCode).getAddress();
    } else if (primeLocation.containsKey(ouCode)) {
      return primeLocation.get(ouCode).getAddress();
    }
    return ouCode;
  }

  /**
   * Classifies a code by the map that holds it, ZOOM first. A code found in neither map after one
   * reload is treated as CORPORATE, and a blank code gives null.
   */
  @Override
  public LineOfBusiness getLobByCode(String ouCode) {
    if (StringUtils.isBlank(ouCode)) {
      return null;
    }
    Map<String, VendorLocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");
    Map<String, VendorLocationDTO> primeLocation = hazelcastInstance.getMap("primeLocations");
    if ((!zoomLocation.containsKey(ouCode) && !primeLocation.containsKey(ouCode))) {
      refreshLocations();
    }
    if (zoomLocation.containsKey(ouCode)) {
      return LineOfBusiness.ZOOM;
    } else if (primeLocation.containsKey(ouCode)) {
      return LineOfBusiness.PRIME;
    }
    return LineOfBusiness.CORPORATE;
  }

  /**
   * Never returns null: a blank or unknown code, or a location whose state code is blank, all give
   * "". A stored state code is returned as is.
   */
  @Override
  public String getStateByLocation(LineOfBusiness lineOfBusiness, String ouCode) {
    VendorLocationDTO vendorLocationDTO = getByCode(lineOfBusiness, ouCode);
    if (vendorLocationDTO == null)
      return "";
    if (StringUtils.isNotBlank(vendorLocationDTO.getStateCode()))
      return vendorLocationDTO.getStateCode();
    return "";
  }

  /**
   * Filters the cached locations of one line of business by exact state code, without any reload.
   * stateCode must be non-null because equals is called on it. Lines of business other than ZOOM
   * and PRIME get an empty immutable list.
   */
  @Override
  public List<VendorLocationDTO> getLocationByState(LineOfBusiness lineOfBusiness,
    String stateCode) {
    switch (lineOfBusiness) {
      case ZOOM:
        return getZoomLocationMap().values().stream()
          .filter(vendorLocationDTO -> stateCode.equals(vendorLocationDTO.getStateCode()))
          .collect(Collectors.toList());
      case PRIME:
        return getPrimeLocationMap().values().stream()
          .filter(vendorLocationDTO -> stateCode.equals(vendorLocationDTO.getStateCode()))
          .collect(Collectors.toList());
      default:
        return Collections.emptyList();
    }
  }

  private Map<String, VendorLocationDTO> getZoomLocationMap() {
    return hazelcastInstance.getMap("zoomLocations");
  }

  private Map<String, VendorLocationDTO> getPrimeLocationMap() {
    return hazelcastInstance.getMap("primeLocations");
  }

  /**
   * Shared lookup for getStateByLocation. It reloads when the code is in neither map, even though
   * only the map for the given line of business is read afterwards. A code cached only under the
   * other line of business therefore returns null without a reload.
   */
  private VendorLocationDTO getByCode(LineOfBusiness lineOfBusiness, String ouCode) {
    if (StringUtils.isBlank(ouCode)) {
      return null;
    }
    Map<String, VendorLocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");
    Map<String, VendorLocationDTO> primeLocation = hazelcastInstance.getMap("primeLocations");
    if ((!zoomLocation.containsKey(ouCode) && !primeLocation.containsKey(ouCode))) {
      refreshLocations();
    }
    // Lines of business other than ZOOM and PRIME always give null, which getStateByLocation turns
    // into "".
    switch (lineOfBusiness) {
      case ZOOM:
        return zoomLocation.get(ouCode);
      case PRIME:
        return primeLocation.get(ouCode);
      default:
        return null;
    }
  }

  /**
   * Maps a meta store location to a cache entry. The state code comes from a chain: the state
   * enum, formatted by CommonUtils.enumToTitleCase, looked up by display name in
   * stateCacheService, then that state's ISO code. If any step yields null, Optional.map leaves it
   * empty and the state code becomes "".
   */
  private VendorLocationDTO convert(LocationDTO locationDTO) {
    // The location type is read with name(), so each meta store location needs a non-null type to
    // convert.
    return VendorLocationDTO.builder().ouCode(locationDTO.getCode()).ouName(locationDTO.getName())
      .ouType(locationDTO.getLocationType().name()).address(locationDTO.getAddress())
      .stateCode(Optional.ofNullable(locationDTO.getState())
        .map(CommonUtils::enumToTitleCase)
        .map(stateCacheService::getStateDetailsByStateDisplayName)
        .map(StateDTO::getIsoCode)
        .orElse(""))
      .build();
  }

  /**
   * Maps a prime location to a cache entry, with the display name used as ouCode and no ouName
   * set. The state code comes from the pin code's state name, looked up by display name in
   * stateCacheService, then that state's ISO code.
   */
  private VendorLocationDTO convert(PrimeLocationResponseDTO primeLocationResponseDTO,
    Map<String, PincodeDTO> pincodeDTOMap) {
    // A pin code missing from pincodeDTOMap is replaced by an empty PincodeDTO, whose state name
    // is read here; a null name makes the state code "", so the lookup never stops the conversion.
    return VendorLocationDTO.builder()
      .ouType(primeLocationResponseDTO.getNodeType())
      .ouCode(primeLocationResponseDTO.getDisplayName())
      .address(primeLocationResponseDTO.getAddress())
      .pincode(primeLocationResponseDTO.getPinCode())
      .stateCode(Optional.ofNullable(pincodeDTOMap.getOrDefault(primeLocationResponseDTO.getPinCode(), new PincodeDTO())
        .getStateName())
        .map(stateCacheService::getStateDetailsByStateDisplayName)
        .map(StateDTO::getIsoCode)
        .orElse(""))
      .build();

  }

  // Builds a fixed list of prime locations from inline JSON.
  private List<PrimeLocationResponseDTO> mockedResponse() {
    // The JSON array is written inline and parsed with Jackson into the same DTO type the prime
    // location client returns.
    String json = "[\n"
        + "    {\n"
        + "        \"address\": \"Plot 1, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 590001,\n"
        + "        \"nodeId\": 203,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BGMP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 2, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 311001,\n"
        + "        \"nodeId\": 204,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BHLP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 3, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 390019,\n"
        + "        \"nodeId\": 206,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BDQP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 4, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 421302,\n"
        + "        \"nodeId\": 207,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BOMP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 5, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 424006,\n"
        + "        \"nodeId\": 208,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"DHIP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 6, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 580026,\n"
        + "        \"nodeId\": 209,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"HBXP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 7, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 501218,\n"
        + "        \"nodeId\": 210,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"HYDP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 8, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 302019,\n"
        + "        \"nodeId\": 211,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"JAIP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 9, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 313803,\n"
        + "        \"nodeId\": 212,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"KHRP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 10, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 122001,\n"
        + "        \"nodeId\": 213,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"DELP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 11, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 412101,\n"
        + "        \"nodeId\": 214,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"PNQP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 12, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 413255,\n"
        + "        \"nodeId\": 216,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"SSEP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 13, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 396170,\n"
        + "        \"nodeId\": 218,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"VAPP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 14, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 452007,\n"
        + "        \"nodeId\": 220,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"IDRP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 15, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 283202,\n"
        + "        \"nodeId\": 221,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"AGRP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 16, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 431603,\n"
        + "        \"nodeId\": 225,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"NDCP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 17, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 209304,\n"
        + "        \"nodeId\": 226,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"KNUP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 18, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 232104,\n"
        + "        \"nodeId\": 227,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"VNSP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 19, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 824101,\n"
        + "        \"nodeId\": 228,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"AUBP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 20, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 826004,\n"
        + "        \"nodeId\": 229,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"DBDP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 21, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 711302,\n"
        + "        \"nodeId\": 230,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"CCUP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 22, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 600124,\n"
        + "        \"nodeId\": 232,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"MAAP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 23, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 577502,\n"
        + "        \"nodeId\": 241,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"CTAP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 24, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 136135,\n"
        + "        \"nodeId\": 246,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"AMBP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 25, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 781035,\n"
        + "        \"nodeId\": 247,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"GAUP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 26, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 531001,\n"
        + "        \"nodeId\": 249,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"VTZP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 27, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 756001,\n"
        + "        \"nodeId\": 250,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BLSP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 28, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 760001,\n"
        + "        \"nodeId\": 251,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BAMP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 29, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 522502,\n"
        + "        \"nodeId\": 252,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"VGAP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 30, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 734007,\n"
        + "        \"nodeId\": 254,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"NJPP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 31, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 440023,\n"
        + "        \"nodeId\": 255,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"NAGP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 32, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 843109,\n"
        + "        \"nodeId\": 272,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"MZUP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 33, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 273016,\n"
        + "        \"nodeId\": 278,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"GKPP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 34, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 504273,\n"
        + "        \"nodeId\": 281,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"ADBP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 35, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 487001,\n"
        + "        \"nodeId\": 283,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"NURP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 36, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 284419,\n"
        + "        \"nodeId\": 387,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"JHSP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 37, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 382427,\n"
        + "        \"nodeId\": 485,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"AMDP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 38, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 415001,\n"
        + "        \"nodeId\": 497,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"STRP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 39, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 756101,\n"
        + "        \"nodeId\": 509,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BHCP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 40, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 831012,\n"
        + "        \"nodeId\": 524,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"IXWP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 41, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 515405,\n"
        + "        \"nodeId\": 525,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"GTYP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 42, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 507303,\n"
        + "        \"nodeId\": 537,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"SATP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 43, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 636005,\n"
        + "        \"nodeId\": 575,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"SXVP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 44, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 312001,\n"
        + "        \"nodeId\": 620,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"CORP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 45, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 502319,\n"
        + "        \"nodeId\": 696,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"HYDP2\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 46, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 562107,\n"
        + "        \"nodeId\": 717,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BLRP2\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 47, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 281122,\n"
        + "        \"nodeId\": 796,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"AGRP2\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 48, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 509125,\n"
        + "        \"nodeId\": 828,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"KRNP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 49, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 110036,\n"
        + "        \"nodeId\": 880,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"DELP3\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 50, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 502334,\n"
        + "        \"nodeId\": 1064,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"TPNP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 51, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 635115,\n"
        + "        \"nodeId\": 1070,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"KRIP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 52, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 524412,\n"
        + "        \"nodeId\": 1157,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"GDRP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 53, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 522413,\n"
        + "        \"nodeId\": 1166,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"PGRP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 54, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 591237,\n"
        + "        \"nodeId\": 1172,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"NPWP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 55, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 560007,\n"
        + "        \"nodeId\": 1199,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BAGP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 56, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 783335,\n"
        + "        \"nodeId\": 1227,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BKSP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 57, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 283124,\n"
        + "        \"nodeId\": 1247,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"SYNP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 58, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 742134,\n"
        + "        \"nodeId\": 1252,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"BPCP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 59, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 563131,\n"
        + "        \"nodeId\": 1259,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"MULP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 60, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 768025,\n"
        + "        \"nodeId\": 1260,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"SBPP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 61, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 758046,\n"
        + "        \"nodeId\": 1261,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"KDJP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 62, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 431007,\n"
        + "        \"nodeId\": 1262,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"AWBP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 63, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 490025,\n"
        + "        \"nodeId\": 1263,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"RPRP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": \"Plot 64, Example Road, Sample Town\",\n"
        + "        \"pinCode\": 444503,\n"
        + "        \"nodeId\": 1273,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"MLGP1\"\n"
        + "    },\n"
        + "    {\n"
        + "        \"address\": null,\n"
        + "        \"pinCode\": null,\n"
        + "        \"nodeId\": 1301,\n"
        + "        \"nodeType\": \"PITSTOP\",\n"
        + "        \"displayName\": \"IDRP2\"\n"
        + "    }\n"
        + "]";
    // A fresh mapper with default settings is used, so unknown JSON fields in the array would
    // cause a parse failure.
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      // Arrays.asList wraps the parsed array as a fixed-size list, so adding or removing elements
      // throws.
      return Arrays
        .asList(objectMapper.readValue(json, PrimeLocationResponseDTO[].class));
    } catch (IOException e) {
      // A parse failure is only printed to standard error, not passed to the caller.
      e.printStackTrace();
    }
    // Reached only after a parse failure, so callers get an empty list instead of an exception.
    return Collections.emptyList();
  }
}
