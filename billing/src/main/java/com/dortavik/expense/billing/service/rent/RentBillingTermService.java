/*
 * Declares the operations on rent billing terms: saving terms from an incoming rent contract,
 * converting a stored term back into contract form, lookups by contract code, possession-date
 * input, active-contract listing and book extension over a date range. RentHandler calls
 * updateBillingTerms first on every contract event and uses convert to compare a stored term with
 * a newly received contract.
 */
package com.dortavik.expense.billing.service.rent;

import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractDTO;
import com.dortavik.expense.billing.dto.rent.PossessionDateInputDTO;
import com.dortavik.expense.billing.dto.rent.OuDetailDTO;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

public interface RentBillingTermService {

  /**
   * RentHandler takes the book date range (effective, possession and expiry dates) and the
   * contract and reference codes from the term this returns.
   */
  RentBillingTerm updateBillingTerms(RentContractDTO rentContractDTO);

  /**
   * Puts a stored term in the same shape as an incoming contract, so BillingComponentUtils can
   * diff the two.
   */
  RentContractDTO convert(RentBillingTerm rentBillingTerm);

  RentBillingTerm getByContractCode(String contractCode);

  void inputPossessionDate(PossessionDateInputDTO possessionDateInputDTO);

  List<RentBillingTerm> getActiveContracts();

  PossessionDateInputDTO getContractDetailLiteDTO(String contractCode, ExpenseType expenseType);

  OuDetailDTO getOuDetail(String ouCode);

  List<RentBook> extendBooksFromDate(Long fromDate, Long toDate, Long vendorId);

  RentBillingTerm getNextRentBillingTerm(
      ExpenseType expenseType, Long effectiveDate, String contractCode);
}
