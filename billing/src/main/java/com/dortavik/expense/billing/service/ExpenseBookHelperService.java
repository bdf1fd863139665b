/*
 * Declares two expense book helpers. One builds invoicing components from a list of Fauji book
 * DTOs. The other sets a book's billing address from vendor settings plus state, city, site and
 * address codes.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.vms.dtos.VendorSettingDTO;

import java.util.List;

public interface ExpenseBookHelperService {
    List<InvoicingComponentDTO> getManpowerComponents(List<FaujiBookLiteDTO> bookCodes);

    void setBillingAddressDetail(VendorSettingDTO vendorSettingDTO, ExpenseBook expenseBook,
                                 String stateCode, String cityCode, String siteCodes, String addressCode);
}
