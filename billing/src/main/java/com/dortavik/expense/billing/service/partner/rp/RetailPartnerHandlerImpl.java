/*
 * Plugs retail-partner (RP) expense handling into the shared ExpenseHandler scheme: after
 * construction, init registers this bean with ExpenseHandlerRegistry under ExpenseType.RP.
 * Contract activation is handed to the billing-term service and then published through Kafka,
 * while expiration and discard events are ignored. Book lookups, filtering, summaries, saving and
 * provision totals delegate to PartnerBookService, and the filter methods first stamp
 * ExpenseType.RP onto the caller's filter DTO. The charge helpers cast the generic book and charge
 * straight to the retail entity types.
 */
package com.dortavik.expense.billing.service.partner.rp;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBook;
import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.event.producer.KafkaEventProducer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class RetailPartnerHandlerImpl implements ExpenseHandler {

  private static final Logger log = LoggerFactory.getLogger(RetailPartnerHandlerImpl.class);

  /**
   * Used for registration and for book lookups by code; methods that take an expenseType parameter
   * shadow this constant and use the argument instead.
   */
  private static final ExpenseType expenseType = ExpenseType.RP;

  @Autowired
  private ExpenseHandlerRegistry accountHandlerRegistry;

  @Autowired
  private EntityApprovalService entityApprovalService;

  @Autowired
  private PartnerBookService partnerBookService;

  @Autowired
  private PartnerBillingTermService partnerBillingTermService;

  @Autowired
  private KafkaEventProducer kafkaEventProducer;


  /**
   * Runs once after injection, so the registry is available here; until it runs, the registry
   * holds no RP handler from this bean.
   */
  @PostConstruct
  public void init() {
    accountHandlerRegistry.registerHandler(expenseType, this);
  }

  @Override
  public void handleContractActivationEvent(VendorContractDTO vendorContractDTO) {
    // Billing terms are set up before the event is published; if this call throws, the fan-out
    // never happens.
    partnerBillingTermService.handleRPContractActivation((RPContractDTO) vendorContractDTO);
    kafkaEventProducer.fanOutContractActivation((RPContractDTO) vendorContractDTO);
  }

  @Override
  public void handleContractExpirationEvent(VendorContractDTO vendorContractDTO) {
    // do nothing
  }

  @Override
  public void handleContractDiscardEvent(VendorContractDTO vendorContractDTO) {
    // do nothing
  }

  @Override
  public List<EntityActionLedgerDTO> getActionLogs(String bookCode) {
    return entityApprovalService.getEntityLedger(bookCode, EntityType.BUSINESS_PARTNER_BOOK.name());
  }

  @Override
  public Class<?> getContractDTODeserializationClass() {
    return RPContractDTO.class;
  }

  @Override
  public BookDetailSummaryDTO getSectionSummary(String bookCode) {
    return partnerBookService.getSectionSummary(ExpenseType.RP, bookCode);
  }

  @Override
  public Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType) {
    // The expenseType argument is not consulted; the map is always built from the RP adjustment
    // constants.
    return CommonUtils.generateAdjustmentReasonMap(Constants.RP_ADJUSTMENTS);
  }

  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
      Integer page, Integer size) {
    // Overwrites whatever expense type the caller's DTO held, so the same DTO object leaves this
    // call marked as RP.
    expenseBookFilterDTO.setExpenseType(ExpenseType.RP);
    return partnerBookService.getBooksByFilter(expenseBookFilterDTO, page, size);
  }

  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
    expenseBookFilterDTO.setExpenseType(ExpenseType.RP);
    return partnerBookService.getSummaryByFilter(expenseBookFilterDTO);
  }

  @Override
  public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
    partnerBookService.handleVendorSettingUpdateEvent(vendorSettingDTO);
  }

  @Override
  public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
    return partnerBookService.getBookByCode(expenseType, code);
  }

  @Override
  public List<ExpenseBookCharge> getChargesByBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    // Copies the book's charges into a new list; changes to the result do not reach the book.
    return new ArrayList<>(((RetailPartnerBook) expenseBook).getRetailPartnerBookCharges());
  }

  @Override
  public void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    partnerBookService.prePersistAndSave(expenseType, (PartnerExpenseBook) expenseBook);
  }

  @Override
  public ExpenseBookCharge getNewCharge(ExpenseType expenseType, ExpenseBook expenseBook) {
    // The builder sets only the charge's link to its book; addChargeToBook is still needed to put
    // it into the book's charge list.
    return RetailPartnerBookCharge.builder().retailPartnerBook((RetailPartnerBook) expenseBook)
        .build();
  }

  @Override
  public void addChargeToBook(ExpenseType expenseType, ExpenseBook expenseBook,
      ExpenseBookCharge expenseBookCharge) {
    ((RetailPartnerBook) expenseBook).getRetailPartnerBookCharges()
        .add((RetailPartnerBookCharge) expenseBookCharge);
  }

  @Override
  @Transactional
  public String getDateIdFromBookCode(String bookCode) {
    // Looks up the single code as a one-element list; an empty result raises
    // ExpenseBillingException naming the code.
    List<PartnerExpenseBook> partnerExpenseBooks = partnerBookService.getBookByCodeIn(expenseType,
        Collections.singletonList(bookCode));
    if (CollectionUtils.isEmpty(partnerExpenseBooks)) {
      throw new ExpenseBillingException("Invalid book code " + bookCode);
    }
    // Only the first matching book is used; its bookTimestamp is turned into a day number by
    // DurationUtils and returned as text.
    return DurationUtils.getDaysLocalEpoch(partnerExpenseBooks.get(0).getBookTimestamp()).toString();
  }

  @Override
  @Transactional
  public String getProvisionCodeFromBookCode(String bookCode) {
    // The provision code is the OU code of the run sheet attached to the first book found for the
    // code.
    return partnerBookService.getBookByCodeIn(expenseType, Collections.singletonList(bookCode))
        .get(0).getRunSheet().getOuCode();
  }

  @Override
  public List<ProvisionSummaryDTO> getBookProvisionAmount(Long startTimestamp, Long endTimestamp, ExpenseType expenseType) {
    // Passes a fresh copy of PROVISION_ELIGIBLE_STATUS as the status list, and the method's own
    // expenseType argument rather than the RP constant.
    return partnerBookService.getProvisionAmount(startTimestamp, endTimestamp, new ArrayList<>(Constants.PROVISION_ELIGIBLE_STATUS),
        expenseType);
  }
}
