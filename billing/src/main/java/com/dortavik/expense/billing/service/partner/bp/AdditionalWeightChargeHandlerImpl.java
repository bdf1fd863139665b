/*
 * Prices the additional-weight partner charge: after registering with the charge registry,
 * doHandle converts the billing term, runs the helper's pre-check, picks a commercial and passes
 * it to PartnerBillingHelperService to build change-log components. A commercial counts only when
 * the consignment's weight per box, measured by that commercial's weight type, exceeds
 * Constants.ADDITIONAL_WEIGHT_CUTOFF_VALUE. isHandlingRequired applies the same test, so selection
 * and triggering both go through isAdditionalWeight.
 */
package com.dortavik.expense.billing.service.partner.bp;

import com.dortavik.compass.vendorcontractapi.enums.WeightType;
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
import com.dortavik.expense.billing.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AdditionalWeightChargeHandlerImpl implements ChargeHandler {

  private static final Logger log = LoggerFactory.getLogger(AdditionalWeightChargeHandlerImpl.class);

  /**
   * One charge type keys registration, commercial lookup and calculation.
   */
  private static final PartnerChargeType chargeType = PartnerChargeType.BP_ADDITIONAL_WEIGHT;

  private final ChargeHandlerRegistry registry;
  private final PartnerBillingHelperService partnerBillingHelperService;
  private final PartnerBillingTermService partnerBillingTermService;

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

    // Pre handling
    if (!partnerBillingHelperService.preHandle(
        partnerBillingTermDTO, businessPartnerBook.getConsignmentDetails())) {
      return Collections.emptyList();
    }

    List<PartnerBillingCommercialDTO> applicableCommercials = getApplicableCommercial(partnerBillingTermDTO,
        businessPartnerBook);

    // getApplicableCommercial returns a one-element list, so get(0) never fails on size. The
    // element is null when no commercial matched or the weight test rejected it, and it is passed
    // on as is.
    return partnerBillingHelperService.calculateChargeComponent(
        partnerBillingTerm, businessPartnerBook, applicableCommercials.get(0), chargeType, vendorAggregationDTOs);
  }

  @Override
  public List<PartnerBillingCommercialDTO> getApplicableCommercial(PartnerBillingTermDTO partnerBillingTermDTO,
                                                                   PartnerExpenseBook partnerExpenseBook) {
    PartnerBillingCommercialDTO commercial = partnerBillingHelperService
        .getApplicableCommercialDto(partnerBillingTermDTO, partnerExpenseBook, chargeType);
    // The helper's pick is dropped when the consignment is not over the cutoff for the weight type
    // that commercial names.
    if (commercial != null && !isAdditionalWeight(commercial.getWeightType(),
        partnerExpenseBook.getConsignmentDetails())) {
      commercial = null;
    }

    // singletonList accepts null, which keeps the size at one.
    return Collections.singletonList(commercial);
  }

  @Override
  public boolean isHandlingRequired(
      PartnerBillingTermDTO partnerBillingTerm,
      Set<ConsignmentVariable> variableSet,
      PartnerServiceType serviceType,
      ConsignmentDetails consignmentDetails,
      PartnerExpenseBook partnerExpenseBook) {
    // Expects commercials mapped under serviceType and this charge type, because both get results
    // are dereferenced. Returns true as soon as one commercial needs handling for the changed
    // variables and passes the weight test.
    return partnerBillingTerm
        .getPartnerBillingCommercials()
        .get(serviceType)
        .get(chargeType)
        .stream()
        .anyMatch(
            commercial ->
                CommonUtils.isHandlingRequired(commercial, variableSet)
                    && isAdditionalWeight(commercial.getWeightType(), consignmentDetails));
  }

  /**
   * Divides the weight CommonUtils.getWeight gives for the type by the box count, counting a null
   * or non-positive count as one box, to two decimals with HALF_DOWN. The result must be strictly
   * above the cutoff. For example, 10 over 3 boxes gives 3.33, and 0.25 over 2 boxes gives 0.125,
   * which rounds to 0.12. A result equal to the cutoff does not count.
   */
  private boolean isAdditionalWeight(WeightType weightType, ConsignmentDetails consignmentDetails) {
    BigDecimal weight = CommonUtils.getWeight(weightType, consignmentDetails);
    weight =
        weight.divide(
            BigDecimal.valueOf(
                Optional.ofNullable(consignmentDetails.getNumberOfBoxes()).filter(n -> n > 0).orElse(1)),
            2,
            RoundingMode.HALF_DOWN);
    return weight.compareTo(Constants.ADDITIONAL_WEIGHT_CUTOFF_VALUE) > 0;
  }
}
