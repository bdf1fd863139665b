/*
 * Computes the BP floor charge for a partner book. doHandle converts the billing term and lets the
 * helper service's preHandle veto the calculation. It then reads the book's floor from its
 * consignment details, picks the applicable floor commercial and turns the floor into a
 * multiplier. The helper service applies that multiplier together with the aggregated consignment
 * data. The multiplier is the number of floors above the commercial's cutoff, reduced to 1 when
 * the commercial is explicitly not per-floor and never allowed below 0. isHandlingRequired decides
 * from a set of consignment variables whether this charge needs calculating.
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

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class FloorChargeHandlerImpl implements ChargeHandler {

  private static final Logger log = LoggerFactory.getLogger(FloorChargeHandlerImpl.class);

  private static final PartnerChargeType chargeType = PartnerChargeType.BP_FLOOR;

  private final ChargeHandlerRegistry registry;

  private final PartnerBillingHelperService partnerBillingHelperService;
  private final PartnerBillingTermService partnerBillingTermService;

  @PostConstruct
  public void init() {
    // Registers under the expense type derived from BP_FLOOR, paired with the charge type itself.
    registry.register(chargeType.getExpenseType(), chargeType, this);
  }

  @Override
  public List<ChangeLogComponent> doHandle(PartnerBillingTerm partnerBillingTerm,
                                           PartnerExpenseBook businessPartnerBook, Map<ServiceRequestType, Map<Duration,
      Map<Integer, ConsignmentAggregatedDetails>>> vendorAggregationDTOs) {
    PartnerBillingTermDTO partnerBillingTermDTO = partnerBillingTermService.convert(partnerBillingTerm);
    // When preHandle rejects the term and consignment details, no charge components are produced.
    if(!partnerBillingHelperService.preHandle(partnerBillingTermDTO,businessPartnerBook.getConsignmentDetails())) {
      return Collections.emptyList();
    }
    // The floor depends on the run sheet's service type and may be null, in which case
    // calculateFloorForCalculation treats it as 0.
    Integer floor = CommonUtils
            .getFloor(businessPartnerBook.getRunSheet().getPartnerServiceType(),
                businessPartnerBook.getConsignmentDetails());
    // getApplicableCommercial always returns a single-element list, so get(0) does not throw, but
    // that element may be null.
    PartnerBillingCommercialDTO floorCommercial = getApplicableCommercial(
            partnerBillingTermDTO, businessPartnerBook).get(0);
    // A null commercial gives a multiplier of BigDecimal.ZERO instead of failing.
    BigDecimal floorMultiplier = Optional.ofNullable(floorCommercial)
            .map(commercial -> calculateFloorForCalculation(commercial, floor))
            .map(BigDecimal::valueOf)
            .orElse(BigDecimal.ZERO);
    log.info("Calculating floor charges for partnerBillingTerm: {}, expenseBook: {}, chargeType: {}, "
                + "floorCommercial: {}, floorMultiplier: {}, vendorAggregationDTOs: {}"
        , partnerBillingTerm, businessPartnerBook, chargeType, floorCommercial
        , floorMultiplier, vendorAggregationDTOs);
    return partnerBillingHelperService
        .calculateChargeComponent(partnerBillingTerm, businessPartnerBook,floorCommercial,
                floorMultiplier, chargeType, vendorAggregationDTOs);
  }

  @Override
  public List<PartnerBillingCommercialDTO> getApplicableCommercial(PartnerBillingTermDTO partnerBillingTermDTO,
                                                                   PartnerExpenseBook partnerExpenseBook) {
    return Collections.singletonList(partnerBillingHelperService
            .getApplicableCommercialDto(partnerBillingTermDTO, partnerExpenseBook, chargeType));
  }

  @Override
  public boolean isHandlingRequired(PartnerBillingTermDTO partnerBillingTerm, Set<ConsignmentVariable> variableSet,
                                    PartnerServiceType serviceType, ConsignmentDetails consignmentDetails,
                                    PartnerExpenseBook expenseBook) {
    // Expects commercials to exist for both the service type and this charge type; a missing map
    // entry throws NullPointerException. The result is true if any commercial needs handling for
    // these variables, or if the set contains the floor variable for the service type.
    return partnerBillingTerm.getPartnerBillingCommercials()
            .get(serviceType)
            .get(chargeType)
            .stream()
            .anyMatch(commercial -> CommonUtils.isHandlingRequired(commercial, variableSet)) ||
            variableSet.contains(CommonUtils.getFloor(serviceType));
  }

  private static Integer calculateFloorForCalculation(PartnerBillingCommercialDTO commercial, Integer actualFloor) {
    // A null floor or cutoff counts as 0. For example, floor 5 with cutoff 2 gives 3, while floor
    // 1 with cutoff 3 gives -2, which the check below raises to 0.
    int floorMultiplierInt = Optional.ofNullable(actualFloor).orElse(0)
            - Optional.ofNullable(commercial.getFloorCutoff()).orElse(0);
    // BooleanUtils.isFalse returns false for null, so only an explicit false caps the count at 1:
    // floor 5 with cutoff 2 becomes 1, while a null or true isPerFloor keeps 3.
    if (floorMultiplierInt > 0 && BooleanUtils.isFalse(commercial.getIsPerFloor())) {
      floorMultiplierInt = 1;
    }
    if (floorMultiplierInt < 0) {
      floorMultiplierInt = 0;
    }
    return floorMultiplierInt;
  }
}
