/*
 * Keeps an SSO access token and lookup data for locations, vendors and feeder vehicles in
 * Hazelcast structures shared across the cluster, and fills them from remote clients. init runs
 * once after injection: it logs in, stores the token, and then loads locations and vehicles. Each
 * lookup reads its map first and, on a miss, refreshes from the remote service and checks again.
 * Every remote call takes its token from getSsoToken, which validates the stored token first.
 */
package com.dortavik.expense.billing.cache;

import com.hazelcast.core.HazelcastInstance;
import com.dortavik.compass.vendorcontractapi.dto.PrimeLocationResponseDTO;
import com.dortavik.compass.vendorcontractapi.dto.VendorLocationDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederVehicleDTO;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.billing.client.MetaStoreClient;
import com.dortavik.expense.billing.client.PrimeLocationClient;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.client.VendorContractServiceClient;
import com.dortavik.expense.billing.dto.OuDetailDTO;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.SSOSuperTokenFetcherService;
import com.dortavik.meta.dtos.LocationDTO;
import com.dortavik.meta.enums.LocationType;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.vms.dtos.VendorSearchDTO;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class CacheFactoryImpl implements ICacheFactory {

  private static final Logger log = LoggerFactory.getLogger(CacheFactoryImpl.class);
  /**
   * init binds this field to the cluster list named ssoToken; getSsoToken looks the same list up
   * by name instead of using this field.
   */
  private static List<String> ssoToken;

  @Value("${sso.username}")
  private String ssoUsername;
  @Value("${sso.password}")
  private String ssoPassword;
  @Autowired
  private HazelcastInstance hazelcastInstance;
  @Autowired
  private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;
  @Autowired
  private SsoService ssoService;
  @Autowired
  private MetaStoreClient metaStoreClient;
  @Autowired
  private VMSServiceClient vmsServiceClient;
  @Autowired
  private PrimeLocationClient primeLocationClient;
  @Autowired
  private VendorContractServiceClient vendorContractServiceClient;

  @PostConstruct
  public void init() {
    log.info("Populating SSO Token...");
    ssoToken = hazelcastInstance.getList("ssoToken");
    // The list is cleared before logging in so that the new token sits at index 0, the position
    // getSsoToken reads.
    ssoToken.clear();
    ssoSuperTokenFetcherService.resetUserSession();
    Response<String> response = null;
    response = ssoService.getUserAccessToken(ssoUsername, ssoPassword);
    if (response == null) {
      log.info(" SSO Response is null for user: {}", ssoUsername);
    } else {
      log.info(" SSO Response for user: {} is : {} {}", ssoUsername, response.getStatus(),
          response.getErrorMessage());
    }
    // A non-null response is stored whatever its status; getSsoToken later validates the token and
    // logs in again if the check fails.
    if (response != null) {
      ssoToken.add(response.getResponse());
      refreshLocations();
      refreshRlhFeederVehicles();
      log.info("Populated Cache Factory");
    } else {
      // Throwing from this PostConstruct method fails creation of the bean, which stops
      // application startup.
      throw new ExpenseBillingException("SSO login failed");
    }
  }

  private void refreshLocations() {
    log.info("Getting locations...");
    // PRIME entries are keyed by display name and ZOOM entries by location code, and lookups use
    // the same ou code against both maps.
    Map<String, VendorLocationDTO> primeLocation = hazelcastInstance.getMap("primeLocations");
    Map<String, LocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");
    // Get Location From Prime
    try {
      List<PrimeLocationResponseDTO> primeLocationResponseDTOList = primeLocationClient
          .getLocations("Bearer " + getSsoToken());
      // The map is cleared only when the fetch returned entries, so an empty result or a failed
      // call keeps the previous contents.
      if (primeLocationResponseDTOList.size() > 0) {
        primeLocation.clear();
        primeLocationResponseDTOList.forEach(primeLocationResponseDTO -> {
          primeLocation
              .put(primeLocationResponseDTO.getDisplayName(), convert(primeLocationResponseDTO));
        });
      }
    } catch (Exception e) {
      // Fetch failures are logged and swallowed, so startup and lookups continue with whatever is
      // already cached.
      log.warn("Failed to fetch PRIME locations");
    }
    // Get Location From ZOOM
    try {
      List<LocationDTO> metaLocationList = metaStoreClient.fetchAllLocations("Bearer " + getSsoToken()).getResponse();
      if (metaLocationList.size() > 0) {
        zoomLocation.clear();
        metaLocationList.forEach(metaLocation -> zoomLocation.put(metaLocation.getCode(), metaLocation));
      }
    } catch (Exception e) {
      log.warn("Failed to fetch ZOOM locations");
    }
  }

  private Map<String, RlhFeederVehicleDTO> refreshRlhFeederVehicles() {
    Map<String, RlhFeederVehicleDTO> vehicleMap = hazelcastInstance.getMap("rlhFeederVehicle");
    try {
      // Entries are added or overwritten without clearing, so vehicles missing from a new response
      // stay cached; the live map is returned even when the fetch fails.
      com.dortavik.finance.response.Response<List<RlhFeederVehicleDTO>> vehicleResponse = vendorContractServiceClient.getRlhFeederVehicles(getBearerToken());
      List<RlhFeederVehicleDTO> rlhFeederVehicleDTOs = vehicleResponse.getResponse();
      rlhFeederVehicleDTOs.forEach(vehicle -> {
        vehicleMap.put(vehicle.getVehicleId(), vehicle);
      });
      log.info("Refreshed vehicle cache.");
    } catch (Exception e) {
      log.warn("Could not refresh vehicle cache");
    }
    return vehicleMap;
  }

  private VendorLocationDTO convert(LocationDTO locationDTO) {
    return VendorLocationDTO.builder()
        .ouCode(locationDTO.getCode())
        .ouName(locationDTO.getName())
        .ouType(locationDTO.getLocationType().name())
        .build();
  }

  /**
   * Only type and code are copied, with the display name serving as the code.
   */
  private VendorLocationDTO convert(PrimeLocationResponseDTO primeLocationResponseDTO) {
    return VendorLocationDTO.builder()
        .ouType(primeLocationResponseDTO.getNodeType())
        .ouCode(primeLocationResponseDTO.getDisplayName())
        .build();
  }

  @Override
  public String getSsoToken() {
    // Each call validates the cached token remotely; a non-success status clears the list, resets
    // the user session and stores a freshly obtained token, so callers get either the token that
    // passed the check or its replacement.
    List<String> ssoTokenList = hazelcastInstance.getList("ssoToken");
    String ssoToken = null;
    if (ssoTokenList != null && !ssoTokenList.isEmpty()) {
      ssoToken = ssoTokenList.get(0);
      Response<String> response = ssoService.checkUserAccessToken(ssoToken);
      if (!Response.RequestStatus.SUCCESS.equals(response.getStatus())) {
        ssoTokenList.clear();
        ssoSuperTokenFetcherService.resetUserSession();
        ssoToken = ssoService.getUserAccessToken(ssoUsername, ssoPassword).getResponse();
        ssoTokenList.add(ssoToken);
      }
      return ssoToken;
    } else {
      // An empty list skips validation and logs in directly.
      ssoSuperTokenFetcherService.resetUserSession();
      ssoToken = ssoService.getUserAccessToken(ssoUsername, ssoPassword).getResponse();
      ssoTokenList.add(ssoToken);
      return ssoToken;
    }
  }

  @Override
  public String getBearerToken() {
    return "Bearer " + getSsoToken();
  }

  @Override
  public OuDetailDTO getOuDetailsByCode(String ouCode) {
    OuDetailDTO ouDetailDTO = new OuDetailDTO();
    // A blank code returns a DTO with nothing set.
    if (StringUtils.isNotBlank(ouCode)) {
      Map<String, VendorLocationDTO> primeLocation = hazelcastInstance.getMap("primeLocations");
      Map<String, LocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");
      // The remote refresh runs only when the code is in neither map; when a code is in both, the
      // ZOOM block runs last and its values win.
      if (!(primeLocation.containsKey(ouCode) || zoomLocation.containsKey(ouCode))) {
        refreshLocations();
      }
      if (primeLocation.containsKey(ouCode)) {
        ouDetailDTO.setLineOfBusiness(LineOfBusiness.PRIME);
        VendorLocationDTO locationDTO = primeLocation.get(ouCode);
        ouDetailDTO.setOuCode(locationDTO.getOuCode());
        ouDetailDTO.setOuName(locationDTO.getOuName());
        ouDetailDTO.setOuType(locationDTO.getOuType());
      }
      if (zoomLocation.containsKey(ouCode)) {
        ouDetailDTO.setLineOfBusiness(LineOfBusiness.ZOOM);
        LocationDTO locationDTO = zoomLocation.get(ouCode);
        ouDetailDTO.setOuCode(locationDTO.getCode());
        ouDetailDTO.setOuName(locationDTO.getName());
        ouDetailDTO.setOuType(locationDTO.getLocationType().name());
      }
    }
    return ouDetailDTO;
  }

  @Override
  public String getOuNameByCode(String ouCode) {
    // A null name, from a blank or unknown code, comes back as an empty string.
    return Optional.ofNullable(getOuDetailsByCode(ouCode).getOuName()).orElse("");
  }

  @Override
  public String getStateByOuCode(String ouCode) {
    // State comes only from ZOOM locations, and a missing state becomes an empty string.
    return Optional.ofNullable(getZoomLocation(ouCode).getState()).orElse("");
  }

  /**
   * Returns a new LocationDTO instead of null for blank or still-unknown codes, so callers can
   * call its getters directly.
   */
  private LocationDTO getZoomLocation(String ouCode) {
    if (StringUtils.isNotBlank(ouCode)) {
      Map<String, LocationDTO> zoomLocation = hazelcastInstance.getMap("zoomLocations");
      if (!zoomLocation.containsKey(ouCode)) {
        refreshLocations();
      }
      if (zoomLocation.containsKey(ouCode)) {
        return zoomLocation.get(ouCode);
      }
    }
    return new LocationDTO();
  }

  @Override
  public LocationType getLocationTypeByOuCode(String ouCode) {
    // For an unknown code this returns whatever type a new LocationDTO carries.
    return getZoomLocation(ouCode).getLocationType();
  }

  @Override
  public String getVendorNameByCode(String vendorCode) {
    if (!StringUtils.isBlank(vendorCode)) {
      Map<String, VendorSearchDTO> vendorMap = hazelcastInstance.getMap("vendor");
      // Vendors are fetched one code at a time on a miss and stored only if the search results
      // contain an exact code match; otherwise the empty string is returned.
      if (!vendorMap.containsKey(vendorCode)) {
        fetchVendorDetails(vendorCode);
      }
      if (vendorMap.containsKey(vendorCode)) {
        return vendorMap.get(vendorCode).getName();
      }
    }
    return "";
  }

  @Override
  public RlhFeederVehicleDTO getRlhFeederVehicle(String vehicleId) {
    Map<String, RlhFeederVehicleDTO> vehicleMap = hazelcastInstance.getMap("rlhFeederVehicle");
    if (vehicleMap.containsKey(vehicleId)) {
      return vehicleMap.get(vehicleId);
    }
    // A miss triggers a full vehicle refresh; an id that is still unknown afterwards yields a new
    // empty DTO, which is not stored.
    return refreshRlhFeederVehicles().getOrDefault(vehicleId, new RlhFeederVehicleDTO());
  }

  @Override
  public String getVehicleNameById(String vehicleId) {
    Map<String, RlhFeederVehicleDTO> vehicleMap = hazelcastInstance.getMap("rlhFeederVehicle");
    if (!vehicleMap.containsKey(vehicleId)) {
      vehicleMap = refreshRlhFeederVehicles();
    }
    if (vehicleMap.containsKey(vehicleId)) {
      return vehicleMap.get(vehicleId).getName();
    }
    // Unknown ids fall back to the id itself, so V123 returns V123.
    return vehicleId;
  }

  @Override
  public Collection<RlhFeederVehicleDTO> getRlhFeederVehicles() {
    Map<String, RlhFeederVehicleDTO> vehicleMap = hazelcastInstance.getMap("rlhFeederVehicle");
    // An empty map triggers a refresh; otherwise the cached values are returned without contacting
    // the service.
    if (MapUtils.isEmpty(vehicleMap)) {
      return refreshRlhFeederVehicles().values();
    }
    return vehicleMap.values();
  }

  private void fetchVendorDetails(String vendorCode) {
    Map<String, VendorSearchDTO> vendorMap = hazelcastInstance.getMap("vendor");
    // A case-sensitive equals picks the vendor whose code matches, out of possibly several search
    // results.
    VendorSearchDTO vendorDTO = vmsServiceClient.getVendorDetails("Bearer " + getSsoToken(), vendorCode).getResponse()
        .stream().filter(vendorSearchDTO -> vendorSearchDTO.getCode().equals(vendorCode)).findFirst().orElse(null);
    if (vendorDTO != null) {
      vendorMap.put(vendorCode, vendorDTO);
    }
  }
}
