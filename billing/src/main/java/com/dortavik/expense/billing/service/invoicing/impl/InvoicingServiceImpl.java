/*
 * Sends a component lookup to the book service for the given expense type, inside a read-only
 * transaction. The rent types share one service, security and housekeeping share the manpower
 * service, and the two partner types share the partner service. The manpower and partner services
 * also receive the expense type itself.
 */
package com.dortavik.expense.billing.service.invoicing.impl;

import com.google.common.collect.Lists;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
import com.dortavik.expense.billing.service.invoicing.InvoicingService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookService;
import com.dortavik.expense.billing.service.rent.RentBookService;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class InvoicingServiceImpl implements InvoicingService {

  private static final Logger log = LoggerFactory.getLogger(InvoicingServiceImpl.class);
  @Autowired private RentBookService rentBookService;
  @Autowired private FaujiBookService faujiBookService;
  @Autowired private PartnerBookService partnerBookService;
  @Autowired private ManpowerBookService manpowerBookService;

  @Override
  @Transactional(readOnly = true)
  public List<InvoicingComponentDTO> readComponents(
      ExpenseType expenseType, List<String> componentCodes) {
    // A null type, or a null or empty code list, is logged at info and returns a new mutable empty
    // list. This check must come before the switch, which throws a NullPointerException on a null
    // enum.
    if (expenseType == null || CollectionUtils.isEmpty(componentCodes)) {
      log.info(
          "Insufficient request information {} {}",
          expenseType,
          componentCodes);
      return Lists.newArrayList();
    }
    switch (expenseType) {
      case OFFICE_RENT:
      case PARKING_RENT:
      case MAINTENANCE_RENT:
      case EQUIPMENT_RENT:
      case RESIDENTIAL_RENT:
        return rentBookService.readRentComponents(componentCodes);
      case FAUJI:
        return faujiBookService.readFaujiComponents(componentCodes);
      case SECURITY:
      case HOUSEKEEPING:
        return manpowerBookService.readManpowerComponents(expenseType, componentCodes);
      case BP:
      case RP:
        return partnerBookService.readPartnerBookComponents(expenseType, componentCodes);
      // Any expense type not listed above gets an empty list, not an error.
      default:
        return Lists.newArrayList();
    }
  }
}
