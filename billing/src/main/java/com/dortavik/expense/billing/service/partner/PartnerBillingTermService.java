/*
 * Declares the billing-term operations the billing code relies on. They react to contract
 * activation, expiry and discard events, look up terms by code, vendor, expense type or effective
 * time, and convert a term entity to the DTO the charge calculation reads.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

public interface PartnerBillingTermService {

  void handleBPContractActivation(BPContractDTO bpContractDTO);

  void handleRPContractActivation(RPContractDTO rpContractDTO);

  List<PartnerBillingTerm> getPartnerContracts(
      String contractCode, ExpenseType expenseType, Long vendorId);

  List<PartnerBillingTerm> getPartnerContracts(Long vendorId);

  List<PartnerBillingTerm> getPartnerContracts(String contractCode, ExpenseType expenseType);

  List<PartnerBillingTerm> getAllPartnerContractsEffectiveAsOf(
      String contractCode, Long timestamp);

  PartnerBillingTerm getPartnerContractFallbackToStandard(String code,
          ExpenseType expenseType, Long vendorId, String standardCode);

  /**
   * The charge helper calls this before every calculation and treats a null result as a missing
   * contract, skipping the charge.
   */
  PartnerBillingTermDTO convert(PartnerBillingTerm partnerBillingTerm);

  PartnerBillingTerm getPartnerContract(String contractCode);

  void setMinimumGuaranteeAllowed(
          Duration duration, Integer minimumGuarantee, String vendorCode, String runNumber, ExpenseType expenseType);

  void handleExpirationEvent(VendorContractDTO bpContractDTO);

  void handleDiscardEvent(VendorContractDTO vendorContractDTO);
}
