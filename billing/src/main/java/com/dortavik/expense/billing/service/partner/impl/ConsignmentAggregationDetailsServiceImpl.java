/*
 * Keeps per-contract running totals of consignment variables in ConsignmentAggregatedDetails rows,
 * bucketed by service type, duration and duration id. init caches bean accessors for both entity
 * classes once, and aggregate and reset use them reflectively on every ConsignmentVariable whose
 * aggregation type is not NONE. Lookups build nested maps of contract, then service type, then
 * duration, then duration id. getAggregationMapUpdatedWithRunSheetComponents adds one run sheet's
 * consignments to a detached copy of its month bucket, while syncAggregation recomputes a bucket
 * from scratch. Rows with duration NONE are never saved.
 */
package com.dortavik.expense.billing.service.partner.impl;

import static com.dortavik.expense.billing.enums.Duration.MONTH;
import static com.dortavik.expense.billing.enums.Duration.NONE;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheetComponent;
import com.dortavik.expense.billing.enums.AggregationType;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.partner.ConsignmentAggregatedDetailsRepository;
import com.dortavik.expense.billing.service.partner.ConsignmentAggregationDetailsService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;

import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class ConsignmentAggregationDetailsServiceImpl implements ConsignmentAggregationDetailsService {

  private final ConsignmentAggregatedDetailsRepository aggregatedDetailsRepository;
  /**
   * Keyed by property name. It holds the full descriptor because aggregation needs both the getter
   * and the setter of the aggregated entity.
   */
  private final Map<String, PropertyDescriptor> aggregatedMethodMap = new HashMap<>();
  /**
   * Only getters are kept, since ConsignmentDetails values are read and never written here.
   */
  private final Map<String, Method> consignmentReadMethodMap = new HashMap<>();
  @PersistenceContext
  private EntityManager entityManager;

  // Caches bean property accessors used for reflective aggregation
  @PostConstruct
  public void init() {
    try {
      // ConsignmentVariable field names are looked up in both maps, so each must match a bean
      // property name on both entity classes.
      aggregatedMethodMap.putAll(Arrays.stream(
          Introspector.getBeanInfo(ConsignmentAggregatedDetails.class).getPropertyDescriptors())
          .collect(toMap(FeatureDescriptor::getName, Function.identity())));
      consignmentReadMethodMap.putAll(Arrays.stream(
          Introspector.getBeanInfo(ConsignmentDetails.class).getPropertyDescriptors())
          .collect(toMap(FeatureDescriptor::getName, PropertyDescriptor::getReadMethod)));
    } catch (IntrospectionException e) {
      log.error("Encountered some error while initializing bean ConsignmentAggregationDetailsServiceImpl : ", e);
    }

  }

  @Override
  public ConsignmentAggregatedDetails getAggregationDetailsById(Long id) {
    // Looks up by id alone, so an inactive row is returned too. A missing id throws instead of
    // returning null.
    return aggregatedDetailsRepository.findById(id)
        .orElseThrow(() -> new ExpenseBillingException("Unable to find aggregationDetails with id: {}", id));
  }

  @Override
  @Transactional
  public Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> getAggregationDTOs(
      String vendorContractCode) {
    // A contract with no active rows gets a fresh nested map from CommonUtils instead of null.
    return getAggregationDTOs(singletonList(vendorContractCode))
        .getOrDefault(vendorContractCode, CommonUtils.getNewAggregationMap());
  }

  @Override
  @Transactional
  public Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> getAggregationMapUpdatedWithRunSheetComponents(
      String vendorContractCode, RunSheet runSheet) {

    Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> allAggregationForContract =
        getAggregationDTOs(vendorContractCode);

    // Only the month bucket is updated; the other durations in the returned map keep their stored
    // values.
    Duration durationToWorkWith = MONTH;
    // The run sheet's timestamp selects the month bucket's duration id, the same key the stored
    // rows are filed under.
    Integer durationId = DurationUtils.getDurationLocalEpochId(durationToWorkWith, runSheet.getRunSheetTimestamp());
    ServiceRequestType serviceRequestType = runSheet.getPartnerServiceType().getServiceRequestType();

    // Assumes the map holds an inner map for every service type and duration, so only the
    // innermost entry can be missing.
    ConsignmentAggregatedDetails detailToUpdate = allAggregationForContract.get(serviceRequestType).get(durationToWorkWith)
        .get(durationId);

    // No stored month row yet: getExistingOrNew checks the store again and otherwise creates and
    // saves an empty bucket with a count of 0.
    if (detailToUpdate == null) {
      detailToUpdate = getExistingOrNew(serviceRequestType, vendorContractCode, durationToWorkWith, durationId);
    }
    // Loads the lazy custom fields while the entity is still attached, because after the detach
    // they can no longer be fetched.
    Hibernate.initialize(detailToUpdate.getCustomFields());
    // Detaching makes the additions below an in-memory preview. The entity is no longer tracked,
    // so the commit does not write the run sheet's values into the stored totals.
    entityManager.detach(detailToUpdate);

    // withReset is false, so the run sheet's consignments are added on top of the stored totals: a
    // stored count of 10 plus 3 components gives 13.
    aggregate(detailToUpdate, runSheet.getRunSheetComponents().stream().map(RunSheetComponent::getConsignmentDetails).collect(
        Collectors.toList()), false);

    // Files the updated copy in the map, replacing the instance there when the row came from the
    // bulk load.
    putInPlace(allAggregationForContract, detailToUpdate);
    return allAggregationForContract;
  }

  @Override
  @Transactional
  @Locks(@Lock(ns= LockNamespace.CONSIGNMENT_AGGREGATION, timeoutInSeconds = 60,
      key = "#{#args[0]}"))
  public Map<String, Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>> getAggregationDTOs(
      List<String> vendorContractCode) {
    Map<String, Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>> aggregationMap =
        new HashMap<>();
    // One query loads every active row for the contracts across all Duration values. Each row is
    // filed under its contract, and a contract's nested map is created the first time one of its
    // rows appears.
    findByVendorContractCodeInAndDurationIn(vendorContractCode, asList(Duration.values()))
        .forEach(aggregatedDetails ->
            putInPlace(aggregationMap.computeIfAbsent(aggregatedDetails.getVendorContractCode(),
                k -> CommonUtils.getNewAggregationMap()),
                aggregatedDetails));
    return aggregationMap;
  }

  private void putInPlace(
      Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> aggregationMap,
      ConsignmentAggregatedDetails aggregatedDetails) {
    // A later row with the same service type, duration and duration id overwrites an earlier one
    // in the map.
    aggregationMap.get(aggregatedDetails.getServiceType())
        .get(aggregatedDetails.getDuration())
        .put(aggregatedDetails.getDurationId(), aggregatedDetails);
  }

  @Transactional
  @Locks(@Lock(ns= LockNamespace.CONSIGNMENT_AGGREGATION, timeoutInSeconds = 60,
      key = "#{#args[0].toString()+#args[1].toString()+#args[2].toString()+#args[3].toString()}"))
  @Override
  public ConsignmentAggregatedDetails getExistingOrNew(ServiceRequestType serviceRequestType, String vendorContractCode, Duration duration, Integer durationId) {
    // The lock key joins all four arguments, so only callers asking for the same bucket wait on
    // each other.
    return ofNullable(findByServiceTypeAndVendorContractCodeAndDurationAndDurationId(serviceRequestType,
        vendorContractCode, duration, durationId)).orElseGet(
        () -> getNew(duration, durationId, serviceRequestType, vendorContractCode));
  }

  /**
   * A new bucket starts with a count of 0, an empty custom-field list and the dirty flag set, so
   * getDirtyAggregations picks it up. Its variable fields stay as constructed until aggregate with
   * reset overwrites them.
   */
  private ConsignmentAggregatedDetails getNew(Duration duration, int durationId, ServiceRequestType serviceType, String vendorContractCode) {
    ConsignmentAggregatedDetails aggregatedDetails = new ConsignmentAggregatedDetails();
    aggregatedDetails.setServiceType(serviceType);
    aggregatedDetails.setDurationId(durationId);
    aggregatedDetails.setVendorContractCode(vendorContractCode);
    aggregatedDetails.setDuration(duration);
    aggregatedDetails.setCount(0L);
    aggregatedDetails.setIsDirty(TRUE);
    aggregatedDetails.setCustomFields(new ArrayList<>());
    // Goes through save, so a NONE-duration bucket is returned but never stored.
    save(aggregatedDetails);
    return aggregatedDetails;
  }

  @Override
  public ConsignmentAggregatedDetails findByServiceTypeAndVendorContractCodeAndDurationAndDurationId(ServiceRequestType serviceRequestType,
                                                                                                     String vendorContractCode, Duration duration, Integer durationId) {
    return aggregatedDetailsRepository
        .findByServiceTypeAndVendorContractCodeAndDurationAndDurationIdAndIsActiveIsTrue(serviceRequestType, vendorContractCode,
            duration, durationId);
  }

  @Override
  public List<ConsignmentAggregatedDetails> findByVendorContractCodeInAndDurationIn(Collection<String> vendorContractCodes,
                                                                                    Collection<Duration> durations) {
    return aggregatedDetailsRepository.findByVendorContractCodeInAndDurationInAndIsActiveIsTrue(vendorContractCodes, durations);
  }

  @Override
  public List<ConsignmentAggregatedDetails> findByVendorContractCode(String vendorContractCode) {
    return aggregatedDetailsRepository.findByVendorContractCodeAndIsActiveIsTrue(vendorContractCode);
  }

  @Override
  @Transactional
  public void disableAggregation(Duration duration, int durationId, ServiceRequestType serviceType, String vendorContractCode) {
    // The result is dereferenced directly, so this throws NullPointerException when no active row
    // matches. Otherwise the managed row is marked inactive at commit and drops out of every
    // IsActiveIsTrue lookup.
    aggregatedDetailsRepository
        .findByServiceTypeAndVendorContractCodeAndDurationAndDurationIdAndIsActiveIsTrue(serviceType, vendorContractCode, duration,
            durationId).setActive(FALSE);
  }

  @Override
  @Transactional
  public List<ConsignmentAggregatedDetails> getDirtyAggregations() {
    // Same dirty-and-active filter as getDirtyTaskIds uses for tasks.
    return aggregatedDetailsRepository.findByIsDirtyIsTrueAndIsActiveIsTrue();
  }


  @Override
  public List<ConsignmentAggregatedDetails> findByVendorContractCodeInAndDurationIdIn(Collection<String> vendorContractCodes, Collection<Integer> durationsIDs) {
    return aggregatedDetailsRepository.findByVendorContractCodeInAndDurationIdInAndIsActiveIsTrue(vendorContractCodes, durationsIDs);
  }

  @Override
  public void aggregate(ConsignmentAggregatedDetails aggregatedDetails, List<ConsignmentDetails> consignmentDetails, boolean withReset) {
    // With reset, the totals are rebuilt from this list alone; without it, the list is added to
    // the existing totals.
    if (withReset) {
      reset(aggregatedDetails);
    }
    consignmentDetails.forEach(
        consignmentDetail -> {
          // The count grows by one per consignment, so it equals the number of consignments merged
          // since the last reset.
          aggregatedDetails.setCount(aggregatedDetails.getCount() + 1L);
          // Variables with aggregation type NONE are skipped, and every other variable is merged
          // by field name.
          Arrays.stream(ConsignmentVariable.values())
              .filter(oneCV -> !AggregationType.NONE.equals(oneCV.getAggregationType()))
              .forEach(consignmentVariable -> {
                try {
                  // Reads the running value and the consignment's value through the cached
                  // getters, combines them with the type's merge function, and writes the result
                  // back through the cached setter.
                  Object aggregatedValue = aggregatedMethodMap.get(consignmentVariable.getFieldName()).getReadMethod().invoke(aggregatedDetails);
                  Object consignmentValue = consignmentReadMethodMap.get(consignmentVariable.getFieldName()).invoke(consignmentDetail);
                  Object newValue = consignmentVariable.getAggregationType().getMergeFunction().apply(aggregatedValue, consignmentValue);
                  aggregatedMethodMap.get(consignmentVariable.getFieldName()).getWriteMethod().invoke(aggregatedDetails, newValue);
                } catch (IllegalAccessException | InvocationTargetException e) {
                  log.error("Something went wrong for consignment : {}, aggregatedDetail: {}, variable: {}, e: {}", consignmentDetail, aggregatedDetails, consignmentVariable, e);
                  // Any reflective failure stops the whole aggregation, and variables merged
                  // before it keep their new values.
                  throw new ExpenseBillingException("Something Went Wrong!");
                }
              });
        }
    );
  }

  @Override
  public void save(ConsignmentAggregatedDetails aggregatedDetails) {
    // NONE-duration buckets are never persisted, but callers can still use them in memory.
    if (NONE.equals(aggregatedDetails.getDuration())) {
      return;
    }
    aggregatedDetailsRepository.save(aggregatedDetails);
  }

  private void reset(ConsignmentAggregatedDetails aggregatedDetails) {
    aggregatedDetails.setCount(0L);
    // Each non-NONE variable is set to its aggregation type's default, the starting value its
    // merge function builds on.
    Arrays.stream(ConsignmentVariable.values())
        .filter(oneCV -> !AggregationType.NONE.equals(oneCV.getAggregationType()))
        .forEach(consignmentVariable -> {
          try {
            aggregatedMethodMap.get(consignmentVariable.getFieldName()).getWriteMethod()
                .invoke(aggregatedDetails, consignmentVariable.getAggregationType().getMutableDefaultValue());
          } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Something Went Wrong!", e);
            throw new ExpenseBillingException("Something Went Wrong!");
          }
        });
  }

  @Override
  @Transactional
  public ConsignmentAggregatedDetails syncAggregation(Duration duration, int durationId,
                                                      ServiceRequestType serviceRequestType,
                                                      String vendorContractCode,
                                                      List<ConsignmentDetails> consignmentDetails) {
    // Loads or creates the bucket, then recomputes it entirely from the given consignments: three
    // consignments give a count of 3 whatever count was stored.
    ConsignmentAggregatedDetails aggregatedDetails = getExistingOrNew(serviceRequestType, vendorContractCode, duration, durationId);
    aggregate(aggregatedDetails, consignmentDetails, true);
    return aggregatedDetails;
  }
}
