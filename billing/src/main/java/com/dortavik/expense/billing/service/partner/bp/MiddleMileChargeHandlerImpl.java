/*
 * Computes the middle-mile charge for a business-partner expense book. The charge applies only
 * when the run sheet's operating unit is a processing center that is not the consignment's own
 * origin branch (for pickups) or destination branch (for deliveries). The handler registers itself
 * with the shared registry at startup. doHandle first passes the converted billing term through
 * the helper's preHandle gate. It then hands the single applicable commercial to the helper, which
 * builds the change-log components. The exceptional charge type acts as a second source of
 * commercials alongside the regular one.
 */
package com.dortavik.expense.billing.service.partner.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.expense.billing.service.partner.ChargeHandler;
import com.dortavik.expense.billing.service.partner.ChargeHandlerRegistry;
import com.dortavik.expense.billing.service.partner.PartnerBillingHelperService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.meta.enums.LocationType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class MiddleMileChargeHandlerImpl implements ChargeHandler {

  /**
   * Key under which init registers this handler; it is also the charge type passed to the helper's
   * calculation in doHandle.
   */
  private static final PartnerChargeType chargeType = PartnerChargeType.BP_MIDDLE_MILE;

  /**
   * Fallback charge type: both getApplicableCommercial and isHandlingRequired consult it next to
   * the regular middle-mile type.
   */
  private static final PartnerChargeType chargeTypeExceptional =
      PartnerChargeType.BP_MIDDLE_MILE_EXCEPTIONAL;

  private final ChargeHandlerRegistry registry;
  private final PartnerBillingHelperService partnerBillingHelperService;
  private final ICacheFactory cacheFactory;
  private final PartnerBillingTermService partnerBillingTermService;

  /**
   * Runs once after construction, so the registry can route middle-mile work here by expense type
   * and charge type.
   */
  @PostConstruct
  public void init() {
    registry.register(chargeType.getExpenseType(), chargeType, this);
  }

  /**
   * The unchecked suppression does not correspond to any visible cast. Element 0 is used because
   * getApplicableCommercial always returns a one-element list.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<ChangeLogComponent> doHandle(
      PartnerBillingTerm partnerBillingTerm,
      PartnerExpenseBook businessPartnerBook,
      Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>
          vendorAggregationDTOs) {
    PartnerBillingTermDTO partnerBillingTermDTO =
        partnerBillingTermService.convert(partnerBillingTerm);
    if (!partnerBillingHelperService.preHandle(
        partnerBillingTermDTO, businessPartnerBook.getConsignmentDetails())) {
      return Collections.emptyList();
    }

    return partnerBillingHelperService.calculateChargeComponent(
        partnerBillingTerm,
        businessPartnerBook,
        getApplicableCommercial(partnerBillingTermDTO, businessPartnerBook).get(0),
        chargeType,
        vendorAggregationDTOs);
  }

  /**
   * Always returns a singleton list; its element stays null when middle mile does not apply to the
   * run sheet. Otherwise CommonUtils picks between the regular and exceptional commercials for the
   * run sheet's service type.
   */
  @Override
  public List<PartnerBillingCommercialDTO> getApplicableCommercial(
      PartnerBillingTermDTO partnerBillingTermDTO, PartnerExpenseBook partnerExpenseBook) {
    PartnerBillingCommercialDTO middleMileCommercial = null;
    if (isMiddleMileApplicable(
        partnerExpenseBook.getRunSheet(), partnerExpenseBook.getConsignmentDetails())) {
      middleMileCommercial =
          CommonUtils.getCommercialOrNull(
              chargeType,
              chargeTypeExceptional,
              partnerBillingTermDTO,
              partnerExpenseBook.getRunSheet().getPartnerServiceType(),
              partnerExpenseBook.getConsignmentDetails());
    }
    return Collections.singletonList(middleMileCommercial);
  }

  /**
   * Because && binds tighter than ||, the check reads: regular commercial needs handling, OR
   * (exceptional commercial needs handling AND the exceptional list is non-empty AND the variables
   * include CLIENT or the service type's pin code). Either branch must still pass the location
   * test.
   */
  @Override
  public boolean isHandlingRequired(
      PartnerBillingTermDTO partnerBillingTerm,
      Set<ConsignmentVariable> variableSet,
      PartnerServiceType serviceType,
      ConsignmentDetails consignmentDetails,
      PartnerExpenseBook expenseBook) {
    // (variable handling is required) OR (ExMiddle mile variable handling)
    boolean commercialPresent =
        CommonUtils.isCommercialPresentAndHandlingRequired(
                partnerBillingTerm, variableSet, serviceType, chargeType)
            || CommonUtils.isCommercialPresentAndHandlingRequired(
                    partnerBillingTerm, variableSet, serviceType, chargeTypeExceptional)
                && CollectionUtils.isNotEmpty(
                    partnerBillingTerm
                        .getPartnerBillingCommercials()
                        .get(serviceType)
                        .get(chargeTypeExceptional))
                && (variableSet.contains(ConsignmentVariable.CLIENT)
                    || variableSet.contains(CommonUtils.getPinCode(serviceType)));
    // The location test is evaluated only after a commercial is found, because || and &&
    // short-circuit.
    return commercialPresent
        && isMiddleMileApplicable(expenseBook.getRunSheet(), consignmentDetails);
  }

  /**
   * Example: a PICKUP run sheet at processing center X for a consignment whose fromBranch is X
   * yields false. The same run sheet for a consignment from branch Y yields true.
   */
  private boolean isMiddleMileApplicable(RunSheet runSheet, ConsignmentDetails consignmentDetails) {

    // Starts from the location type looked up in the cache by OU code; any non-processing-center
    // unit makes the result false whatever the switch below finds.
    boolean allowed =
        LocationType.PROCESSING_CENTER.equals(
            cacheFactory.getLocationTypeByOuCode(runSheet.getOuCode()));

    // Narrows the result by service type: pickups are compared with the origin branch and
    // deliveries with the destination branch.
    switch (runSheet.getPartnerServiceType()) {
      case PICKUP:
        allowed &= ObjectUtils.notEqual(runSheet.getOuCode(), consignmentDetails.getFromBranch());
        break;
      case DELIVERY:
        allowed &= ObjectUtils.notEqual(runSheet.getOuCode(), consignmentDetails.getToBranch());
        break;
      // Only PICKUP and DELIVERY are handled; any other service type aborts billing with an
      // exception instead of returning false.
      default:
        throw new ExpenseBillingException(
            "Unknown PartnerServiceType found for middleMile applicability in runSheet: "
                + runSheet);
    }
    return allowed;
  }
}
