/*
 * Prices the branch-handling partner charge. The handler registers under BP_BRANCH_HANDLING at
 * startup. doHandle passes the raw billing term, book and aggregations straight to the
 * four-argument calculateChargeComponent of PartnerBillingHelperService. It does not convert the
 * term, run a pre-check or choose a commercial itself. Commercial lookup and the trigger check go
 * through the helper and CommonUtils with no extra filter.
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
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.expense.billing.service.partner.PartnerBillingHelperService;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class BranchHandlingChargeHandlerImpl implements ChargeHandler {

  private static final Logger log = LoggerFactory.getLogger(BranchHandlingChargeHandlerImpl.class);

  private static final PartnerChargeType chargeType = PartnerChargeType.BP_BRANCH_HANDLING;

  private final ChargeHandlerRegistry registry;
  private final PartnerBillingHelperService partnerBillingHelperService;
  private final ConsignmentDetailService consignmentDetailService;

  /**
   * Registers after constructor injection has set registry.
   */
  @PostConstruct
  public void init() {
    this.registry.register(chargeType.getExpenseType(), chargeType, this);
  }

  @Override
  public List<ChangeLogComponent> doHandle(
      PartnerBillingTerm partnerBillingTerm,
      PartnerExpenseBook expenseBook,
      Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>
          vendorAggregationDTOs) {
    // Unlike the weight and base handlers in this package, this method runs no pre-check and
    // passes no commercial. The helper overload receives only the charge type to work from.
    return partnerBillingHelperService.calculateChargeComponent(
        partnerBillingTerm, expenseBook, chargeType, vendorAggregationDTOs);
  }

  @Override
  public List<PartnerBillingCommercialDTO> getApplicableCommercial(PartnerBillingTermDTO applicableCommercialDto,
                                                                   PartnerExpenseBook partnerExpenseBook) {
    // The helper's result is wrapped unchecked; singletonList accepts null, so the list has size
    // one whatever the helper returns.
    return Collections.singletonList(partnerBillingHelperService
        .getApplicableCommercialDto(applicableCommercialDto, partnerExpenseBook, chargeType));
  }

  @Override
  public boolean isHandlingRequired(
      PartnerBillingTermDTO partnerBillingTerm,
      Set<ConsignmentVariable> variableSet,
      PartnerServiceType serviceType,
      ConsignmentDetails consignmentDetails,
      PartnerExpenseBook partnerExpenseBook) {
    // Expects commercials mapped under serviceType and this charge type. Returns true once any of
    // them needs handling for the changed variables. There is no weight or consignment test, so
    // consignmentDetails and partnerExpenseBook are not read.
    return partnerBillingTerm
        .getPartnerBillingCommercials()
        .get(serviceType)
        .get(chargeType)
        .stream()
        .anyMatch(commercial -> CommonUtils.isHandlingRequired(commercial, variableSet));
  }
}
