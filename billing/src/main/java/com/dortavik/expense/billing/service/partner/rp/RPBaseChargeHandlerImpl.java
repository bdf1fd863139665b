/*
 * Computes the RP_BASE charge of a partner expense book from a single base commercial, which
 * CommonUtils chooses using both the RP_BASE and the RP_BASE_EXCEPTIONAL charge types. After
 * Spring injection, init registers the handler under RP_BASE only. doHandle converts the term,
 * runs the helper's preHandle and then this class's own check that consignment details, pin code
 * and client code are present. Only after both checks pass does it resolve the one commercial and
 * price it through the helper. isHandlingRequired weighs commercials of both types and the
 * presence of client or pin-code variables.
 */
package com.dortavik.expense.billing.service.partner.rp;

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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class RPBaseChargeHandlerImpl implements ChargeHandler {

  private static final Logger log =
      LoggerFactory.getLogger(RPBaseChargeHandlerImpl.class);

  private static final PartnerChargeType chargeType = PartnerChargeType.RP_BASE;
  /**
   * Secondary type passed to the base commercial lookup and checked in isHandlingRequired; no
   * registry entry is made for it.
   */
  private static final PartnerChargeType chargeTypeExceptional = PartnerChargeType.RP_BASE_EXCEPTIONAL;

  ChargeHandlerRegistry registry;
  PartnerBillingHelperService partnerBillingHelperService;
  PartnerBillingTermService partnerBillingTermService;

  /**
   * Only the RP_BASE key is registered, so RP_BASE_EXCEPTIONAL commercials reach pricing solely
   * through this handler.
   */
  @PostConstruct
  public void init() {
    registry.register(chargeType.getExpenseType(), chargeType, this);
  }

  @Override
  public List<ChangeLogComponent> doHandle(
      final PartnerBillingTerm partnerBillingTerm, final PartnerExpenseBook partnerExpenseBook,
      Map<ServiceRequestType,
          Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> vendorAggregationDTOs) {

    PartnerBillingTermDTO partnerBillingTermDTO = partnerBillingTermService
        .convert(partnerBillingTerm);

    if (!partnerBillingHelperService
        .preHandle(partnerBillingTermDTO, partnerExpenseBook.getConsignmentDetails())) {
      return Collections.emptyList();
    }

    // Second check, run after the helper's: base pricing needs a pin code for the run sheet's
    // service type and a client code, and reading the service type requires the book to carry a
    // run sheet.
    if (!preHandle(partnerExpenseBook.getConsignmentDetails(),
        partnerExpenseBook.getRunSheet().getPartnerServiceType())) {
      return Collections.emptyList();
    }
    // getApplicableCommercial wraps its result in a one-element list, so get(0) is that single
    // base commercial, passed to the helper's single-commercial overload.
    return
        partnerBillingHelperService.calculateChargeComponent(partnerBillingTerm, partnerExpenseBook,
            getApplicableCommercial(partnerBillingTermDTO, partnerExpenseBook).get(0), chargeType,
            vendorAggregationDTOs);

  }

  @Override
  public List<PartnerBillingCommercialDTO> getApplicableCommercial(
      final PartnerBillingTermDTO partnerBillingTerm,
      final PartnerExpenseBook partnerExpenseBook) {
    // Wraps the commercial that CommonUtils picks for this service type and consignment from the
    // two charge types; the singleton list cannot be modified.
    return Collections.singletonList(
        CommonUtils.getBaseCommercialOrThrowError(chargeType, chargeTypeExceptional, partnerBillingTerm,
            partnerExpenseBook.getRunSheet()
                .getPartnerServiceType(), partnerExpenseBook.getConsignmentDetails()));
  }

  private boolean preHandle(ConsignmentDetails consignmentDetails, PartnerServiceType partnerServiceType) {
    // The null check comes first, so the short-circuit || keeps getPinCode and getClientCode from
    // running on null; a missing or blank value logs one line and returns false.
    if (consignmentDetails
        == null || StringUtils.isBlank(CommonUtils.getPinCode(partnerServiceType,consignmentDetails)) || StringUtils
        .isBlank(consignmentDetails.getClientCode())) {
        log.info("Consignment details not calculated yet");
        return false;
    }
    return true;
  }

  /**
   * Three checks joined by ||, stopping at the first true one: any RP_BASE commercial matches
   * variableSet; any RP_BASE_EXCEPTIONAL commercial matches; or exceptional commercials exist and
   * variableSet holds CLIENT or the pin-code variable that CommonUtils.getPinCode gives for
   * serviceType. For example, with variableSet {CLIENT}, no matching base commercial and one
   * non-matching exceptional commercial, the third check returns true.
   */
  @Override
  public boolean isHandlingRequired(PartnerBillingTermDTO partnerBillingTerm,
      Set<ConsignmentVariable> variableSet, PartnerServiceType serviceType,
      ConsignmentDetails consignmentDetails, PartnerExpenseBook expenseBook) {

    //checking if any commercial is applicable
    return partnerBillingTerm.getPartnerBillingCommercials().get(serviceType).get(chargeType)
        .stream()
        .anyMatch(commercial -> CommonUtils.isHandlingRequired(commercial, variableSet)) ||
        partnerBillingTerm.getPartnerBillingCommercials()
            .get(serviceType).get(PartnerChargeType.RP_BASE_EXCEPTIONAL).stream()
            .anyMatch(commercial -> CommonUtils.isHandlingRequired(commercial, variableSet)) ||
        (CollectionUtils.isNotEmpty(partnerBillingTerm.getPartnerBillingCommercials()
            .get(serviceType).get(PartnerChargeType.RP_BASE_EXCEPTIONAL))
            && (variableSet.contains(ConsignmentVariable.CLIENT) || variableSet
            .contains(CommonUtils.getPinCode(serviceType))));
  }
}
