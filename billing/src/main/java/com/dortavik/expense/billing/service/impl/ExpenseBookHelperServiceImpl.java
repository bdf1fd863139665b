/*
 * Builds invoicing rows for labour books and attaches a stored billing address to an expense book.
 * getManpowerComponents maps each lite book to an InvoicingComponentDTO. It looks up the OU name
 * in the cache and turns the day id into epoch millis at the start of that day.
 * setBillingAddressDetail builds a billing detail from vendor settings and fills in the state
 * address. It then finds or creates the stored record before linking it to the book.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ExpenseBookHelperService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.dtos.VendorSettingDTO;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpenseBookHelperServiceImpl implements ExpenseBookHelperService {

  private static final Logger log = LoggerFactory.getLogger(ExpenseBookHelperServiceImpl.class);

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private BillingAddressDetailService billingAddressDetailService;

  @Override
  public List<InvoicingComponentDTO> getManpowerComponents(List<FaujiBookLiteDTO> faujiBooks) {
    // Input order is kept, and a null list throws NullPointerException. The daily labour cost is
    // the book's fixed charge, and the total adjustment comes from CommonUtils given the pre-tax
    // amount and that fixed charge.
    return faujiBooks.stream()
        .map(book -> InvoicingComponentDTO.builder()
            .bookId(book.getExpenseBookId())
            .bookCode(book.getExpenseBookCode())
            .ouCode(book.getOuCode())
            .ouName(cacheFactory.getOuNameByCode(book.getOuCode()))
            .date(DurationUtils.getStartOfDayFromDateId(book.getDaysId()).getMillis())
            .dailyLabourCost(book.getFixedCharges())
            .totalAdjustment(CommonUtils.getTotalAdjustment(book.getPreTaxAmount(),
                book.getFixedCharges()))
            .preTaxAmount(book.getPreTaxAmount())
            .build())
        .collect(Collectors.toList());
  }

  @Override
  public void setBillingAddressDetail(final VendorSettingDTO vendorSettingDTO,
      final ExpenseBook expenseBook, final String siteCode, final String vendorCode,
      final String siteStateCode, String serviceStateCode) {
    BillingAddressDetailDTO billingAddressDetailDTO = CommonUtils
        .createBillingDetailDTO(vendorSettingDTO, expenseBook.getCode(), vendorCode, siteCode,
            siteStateCode);
    // A blank service state (null, empty or whitespace) falls back to the site state, so the state
    // address lookup uses the site's state when no service state is given.
    if (StringUtils.isBlank(serviceStateCode)) {
      serviceStateCode = siteStateCode;
    }
    billingAddressDetailService
        .setDortavikStateAddress(vendorSettingDTO, billingAddressDetailDTO, serviceStateCode);
    // The state address must be set on the DTO before this lookup, because the DTO's fields are
    // what the record is found or created from. The book is only given the reference here; this
    // method does not save the book.
    BillingAddressDetail billingAddressDetail = billingAddressDetailService
        .getOrCreateIfNotFound(billingAddressDetailDTO);
    expenseBook.setBillingAddressDetail(billingAddressDetail);
  }
}
