/*
 * Declares a per-charge handler contract in three steps: a check on whether a consignment needs
 * handling, a lookup of the commercials that apply to a billing term and expense book, and the
 * handling itself, which returns ChangeLogComponent entries.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ChargeHandler {

  /**
   * The aggregation map is nested by ServiceRequestType, then Duration, then an Integer duration
   * id. ConsignmentAggregationDetailsService.getAggregationDTOs returns this same shape for one
   * vendor contract code, so its result can be passed straight in.
   */
  List<ChangeLogComponent> doHandle(PartnerBillingTerm partnerBillingTerm,
                                    PartnerExpenseBook expenseBook,
                                    Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> aggregatedDetailsMap);

  /**
   * Works on the DTO form of the billing term, while doHandle takes the PartnerBillingTerm entity.
   */
  List<PartnerBillingCommercialDTO> getApplicableCommercial(PartnerBillingTermDTO partnerBillingTermDTO,
                                                            PartnerExpenseBook expenseBook);

  /**
   * Takes the consignment's changed ConsignmentVariable set, its PartnerServiceType and the
   * ConsignmentDetails alongside the term DTO and expense book.
   */
  boolean isHandlingRequired(PartnerBillingTermDTO partnerBillingTermDTO,
                             Set<ConsignmentVariable> consignmentVariables,
                             PartnerServiceType partnerServiceType,
                             ConsignmentDetails consignmentDetails,
                             PartnerExpenseBook expenseBook);
}
