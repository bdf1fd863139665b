/*
 * Computes the ODA charge for a business-partner expense book. The handler registers itself with
 * the shared registry at startup. doHandle converts the billing term, stops with an empty result
 * if the helper's preHandle rejects it, and otherwise picks one commercial. That commercial is
 * chosen by the ODA type recorded on the run-sheet component for the book's consignment, then
 * passed to the helper's charge calculation. isHandlingRequired instead matches commercials
 * against the expense book's own ODA type, or accepts any book whose variables include the service
 * type's pin code.
 */
package com.dortavik.expense.billing.service.partner.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheetComponent;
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
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ODAChargeHandlerImpl implements ChargeHandler {

  private static final PartnerChargeType chargeType = PartnerChargeType.BP_ODA;

  private final ChargeHandlerRegistry registry;
  private final PartnerBillingHelperService partnerBillingHelperService;
  private final PartnerBillingTermService partnerBillingTermService;

  /**
   * Registers under the BP_ODA expense and charge type, so the registry can dispatch ODA work to
   * this instance.
   */
  @PostConstruct
  public void init() {
    registry.register(chargeType.getExpenseType(), chargeType, this);
  }

  @Override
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

    // Uses element 0 of the list getApplicableCommercial returns, which is null when no commercial
    // matches the consignment's ODA type.
    PartnerBillingCommercialDTO commercialDTO =
        getApplicableCommercial(partnerBillingTermDTO, businessPartnerBook).get(0);
    // Logs the full expense book and chosen commercial at info level for each ODA calculation.
    log.info(
        "for oda calculations, expenseBook: {}, commercialDto: {}",
        businessPartnerBook,
        commercialDTO);
    return partnerBillingHelperService.calculateChargeComponent(
        partnerBillingTerm, businessPartnerBook, commercialDTO, chargeType, vendorAggregationDTOs);
  }

  /**
   * Always returns a singleton list whose element may be null.
   */
  @Override
  public List<PartnerBillingCommercialDTO> getApplicableCommercial(
      PartnerBillingTermDTO partnerBillingTermDTO, PartnerExpenseBook partnerExpenseBook) {
    // Finds the run-sheet component carrying the same cnote as the book's consignment and takes
    // its ODA type. Only the first match counts, and the result is null when no component matches.
    ODAType odaType =
        partnerExpenseBook
            .getRunSheet()
            .getRunSheetComponents()
            .stream()
            .filter(
                e ->
                    Objects.equals(
                        e.getConsignmentDetails().getCnote(),
                        partnerExpenseBook.getConsignmentDetails().getCnote()))
            .map(RunSheetComponent::getRunSheetComponentOdaType)
            .findFirst()
            .orElse(null);
    // Keeps the first commercial whose ODA type equals the one found above. With a null ODA type,
    // equals never succeeds, so the list holds null.
    return Collections.singletonList(
        partnerBillingHelperService
            .getApplicableCommercialDtoList(partnerBillingTermDTO, partnerExpenseBook, chargeType)
            .stream()
            .filter(commercial -> commercial.getOdaType().equals(odaType))
            .findFirst()
            .orElse(null));
  }

  /**
   * The ODA type here comes from the expense book itself, not from the run-sheet component used in
   * getApplicableCommercial.
   */
  @Override
  public boolean isHandlingRequired(
      PartnerBillingTermDTO partnerBillingTerm,
      Set<ConsignmentVariable> variableSet,
      PartnerServiceType serviceType,
      ConsignmentDetails consignmentDetails,
      PartnerExpenseBook expenseBook) {
    // True when a BP_ODA commercial for this service type has the book's ODA type and requires
    // handling for these variables. It is also true whenever the variable set contains the service
    // type's pin code, regardless of any commercial.
    return partnerBillingTerm
            .getPartnerBillingCommercials()
            .get(serviceType)
            .get(chargeType)
            .stream()
            .anyMatch(
                commercial ->
                    commercial.getOdaType().equals(expenseBook.getOdaType())
                        && CommonUtils.isHandlingRequired(commercial, variableSet))
        || variableSet.contains(CommonUtils.getPinCode(serviceType));
  }
}
