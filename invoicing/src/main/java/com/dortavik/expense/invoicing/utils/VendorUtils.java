/*
 * Looks up the payment details for one expense type on a site. It fails with a distinct
 * ExpenseInvoicingException message at each missing level: no site expenses, no entry for the
 * type, no tax details, or no payment detail.
 */
package com.dortavik.expense.invoicing.utils;

import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.SiteExpenseDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class VendorUtils {

  private static final Logger log = LoggerFactory.getLogger(VendorUtils.class);

  public static PaymentDetailDTO getVendorPaymentDetails(SiteDTO siteDTO, ExpenseType expenseType){
    List<SiteExpenseDTO> siteExpenseDTOs = siteDTO.getSiteExpenseDTOs();
    if(CollectionUtils.isEmpty(siteExpenseDTOs)){
      throw new ExpenseInvoicingException("Site expense details not found");
    }
    SiteExpenseDTO siteExpenseDTORequired = null;
    // Takes the first entry whose type matches and ignores later entries with the same type.
    // Calling equals on the argument lets entries with a null type simply not match.
    for(SiteExpenseDTO siteExpenseDTO: siteExpenseDTOs){
      if(expenseType.equals(siteExpenseDTO.getExpenseType())){
        siteExpenseDTORequired = siteExpenseDTO;
        break;
      }
    }

    if(siteExpenseDTORequired == null){
      throw new ExpenseInvoicingException("Site expense detail not found for expense type["+expenseType.name()+"]");
    }
    if(siteExpenseDTORequired.getTaxDetails()==null){
      throw new ExpenseInvoicingException("Tax details not found for expense type["+expenseType.name()+"]");
    }
    if(siteExpenseDTORequired.getTaxDetails().getPaymentDetail()==null){
      throw new ExpenseInvoicingException("Payment details not found for expense type["+expenseType.name()+"]");
    }
    return siteExpenseDTORequired.getTaxDetails().getPaymentDetail();
  }

}
