/*
 * Prices the base partner charge. The handler registers under BP_BASE. doHandle runs the helper's
 * pre-check, then its own check that the consignment has a pin code for the run sheet's service
 * type and a client code. Only then does PartnerBillingHelperService build components from the
 * commercial that getApplicableCommercial returns. The lookup and isHandlingRequired also consider
 * BP_BASE_EXCEPTIONAL, but components are calculated under BP_BASE alone.
 */
package com.dortavik.expense.billing.service.partner.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.expense.billing.service.partner.ChargeHandler;
import com.dortavik.expense.billing.service.partner.ChargeHandlerRegistry;
import com.dortavik.expense.billing.service.partner.PartnerBillingHelperService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class BPBaseChargeHandlerImpl implements ChargeHandler {

  private static final Logger log = LoggerFactory.getLogger(BPBaseChargeHandlerImpl.class);

  private static final PartnerChargeType chargeType = PartnerChargeType.BP_BASE;
  /**
   * Used only for commercial lookup and the trigger check; this handler neither registers nor
   * calculates under it.
   */
  private static final PartnerChargeType chargeTypeExceptional = PartnerChargeType.BP_BASE_EXCEPTIONAL;

  private final ChargeHandlerRegistry registry;
  private final PartnerBillingHelperService partnerBillingHelperService;
  private final PartnerBillingTermService partnerBillingTermService;

  /**
   * Registers under BP_BASE alone, after constructor injection has set registry.
   */
  @PostConstruct
  public void init() {
    this.registry.register(chargeType.getExpenseType(), chargeType, this);
  }

  @Override
  public List<ChangeLogComponent> doHandle(
      PartnerBillingTerm partnerBillingTerm,
      PartnerExpenseBook businessPartnerBook,
      Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>
          vendorAggregationDTOs) {
    PartnerBillingTermDTO partnerBillingTermDTO = partnerBillingTermService.convert(partnerBillingTerm);
    // Consignment details may be missing here, so the note is logged only when they exist.
    log.info(
        "Handling BPBase Charge for expenseBook: {}, note: {}",
        businessPartnerBook.getCode(),
        businessPartnerBook.getConsignmentDetails() != null
            ? businessPartnerBook.getConsignmentDetails().getCnote() : null);
    // Pre handling
    if (!partnerBillingHelperService.preHandle(
        partnerBillingTermDTO, businessPartnerBook.getConsignmentDetails())) {
      return Collections.emptyList();
    }

    // Runs after the shared check and reads the run sheet's service type, so the book must carry a
    // run sheet by this point.
    if (!this.preHandle(
        businessPartnerBook.getConsignmentDetails(),
        businessPartnerBook.getRunSheet().getPartnerServiceType())) {
      return Collections.emptyList();
    }

    // The charge type passed is BP_BASE even though the lookup was offered both the base and
    // exceptional types.
    return partnerBillingHelperService.calculateChargeComponent(
        partnerBillingTerm,
        businessPartnerBook,
        getApplicableCommercial(partnerBillingTermDTO, businessPartnerBook).get(0),
        chargeType,
        vendorAggregationDTOs);
  }

  @Override
  public List<PartnerBillingCommercialDTO> getApplicableCommercial(PartnerBillingTermDTO partnerBillingCommercialDTO,
                                                                   PartnerExpenseBook businessPartnerBook) {
    // Passes both charge types, the run sheet's service type and the consignment details to
    // CommonUtils.getBaseCommercialOrThrowError, and wraps its result as the single list element.
    return Collections.singletonList(
        CommonUtils.getBaseCommercialOrThrowError(
            chargeType, chargeTypeExceptional,
            partnerBillingCommercialDTO,
            businessPartnerBook.getRunSheet().getPartnerServiceType(),
            businessPartnerBook.getConsignmentDetails()));
  }

  /**
   * Holds pricing back until the consignment exists with a non-blank pin code and a non-blank
   * client code; CommonUtils.getPinCode picks the pin code for the service type.
   * StringUtils.isBlank treats null and whitespace-only text as blank.
   */
  private boolean preHandle(
      ConsignmentDetails consignmentDetails, PartnerServiceType partnerServiceType) {
    if (consignmentDetails != null
        && !StringUtils.isBlank(CommonUtils.getPinCode(partnerServiceType, consignmentDetails))
        && !StringUtils.isBlank(consignmentDetails.getClientCode())) {
      return true;
    }
    log.info("Consignment details not calculated yet");
    return false;
  }

  @Override
  public boolean isHandlingRequired(
      PartnerBillingTermDTO partnerBillingTerm,
      Set<ConsignmentVariable> variableSet,
      PartnerServiceType serviceType,
      ConsignmentDetails consignmentDetails,
      PartnerExpenseBook partnerExpenseBook) {
    // A base commercial that is present and needs handling decides alone and short-circuits the
    // rest. Otherwise the exceptional path needs three things: its commercial present and needing
    // handling, a non-empty exceptional list for the service type, and a changed client or changed
    // pin-code variable, as CommonUtils.getPinCode gives it for the service type. Changes to other
    // variables do not reach this branch.
    return CommonUtils.isCommercialPresentAndHandlingRequired(partnerBillingTerm, variableSet, serviceType, chargeType) ||
        (
            CommonUtils.isCommercialPresentAndHandlingRequired(partnerBillingTerm, variableSet, serviceType,
                chargeTypeExceptional)
                && CollectionUtils.isNotEmpty(partnerBillingTerm.getPartnerBillingCommercials()
                .get(serviceType).get(chargeTypeExceptional)) &&
                (variableSet.contains(ConsignmentVariable.CLIENT)
                    || variableSet.contains(CommonUtils.getPinCode(serviceType)))
        );
  }
}
