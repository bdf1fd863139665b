/*
 * Serves as the expense handler for the BP expense type: after injection it registers itself in
 * the handler registry, then handles contract lifecycle events, book lookups and charge operations
 * for that type. Most calls are forwarded to the partner book service, the billing-term service or
 * the approval service. Contract activation first updates billing terms and then publishes the
 * activation to Kafka. Book and charge arguments are cast to the BP entity types, so other types
 * fail with ClassCastException.
 */
package com.dortavik.expense.billing.service.partner.bp;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBook;
import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.event.producer.KafkaEventProducer;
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

@Service
public class BusinessPartnerHandlerImpl implements ExpenseHandler {

  private static final Logger log = LoggerFactory.getLogger(BusinessPartnerHandlerImpl.class);

  /**
   * This is the key the handler registers under, and it is also the type used for the book-code
   * lookups further down.
   */
  private static final ExpenseType expenseType = ExpenseType.BP;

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

  @PostConstruct
  public void init() {
    // Runs after injection, so the registry field is set; from this point, lookups for BP resolve
    // to this bean.
    accountHandlerRegistry.registerHandler(expenseType, this);
  }

  @Override
  public void handleContractActivationEvent(VendorContractDTO vendorContractDTO) {
    // Billing terms are updated before the fan-out, so if this call throws, no activation event is
    // published. Both casts require a BPContractDTO, which matches the class returned by
    // getContractDTODeserializationClass.
    partnerBillingTermService.handleBPContractActivation((BPContractDTO)vendorContractDTO);
    kafkaEventProducer.fanOutContractActivation((BPContractDTO)vendorContractDTO);
  }

  @Override
  public void handleContractExpirationEvent(VendorContractDTO vendorContractDTO) {
    partnerBillingTermService.handleExpirationEvent(vendorContractDTO);
  }

  @Override
  public void handleContractDiscardEvent(VendorContractDTO vendorContractDTO) {
    partnerBillingTermService.handleDiscardEvent(vendorContractDTO);
  }

  @Override
  public List<EntityActionLedgerDTO> getActionLogs(String bookCode) {
    // The approval ledger is looked up by book code together with the entity type name.
    return entityApprovalService.getEntityLedger(bookCode, EntityType.BUSINESS_PARTNER_BOOK.name());
  }

  @Override
  public Class<?> getContractDTODeserializationClass() {
    return BPContractDTO.class;
  }

  @Override
  public BookDetailSummaryDTO getSectionSummary(String bookCode) {
    return partnerBookService.getSectionSummary(ExpenseType.BP,bookCode);
  }

  @Override
  public Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType) {
    // The map is always built from the BP adjustment constants, whatever expense type is passed
    // in.
    return CommonUtils.generateAdjustmentReasonMap(Constants.BP_ADJUSTMENTS);
  }

  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    // This overwrites the caller's filter object so the query is restricted to BP; the caller sees
    // the changed type afterwards. getSummaryByFilter does the same.
    expenseBookFilterDTO.setExpenseType(ExpenseType.BP);
    return partnerBookService.getBooksByFilter(expenseBookFilterDTO, page, size);
  }

  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    expenseBookFilterDTO.setExpenseType(ExpenseType.BP);
    return partnerBookService.getSummaryByFilter(expenseBookFilterDTO);
  }

  @Override
  public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
    partnerBookService.handleVendorSettingUpdateEvent(vendorSettingDTO);
  }

  @Override
  public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
    // Passes the caller's expense type through rather than the BP constant.
    return partnerBookService.getBookByCode(expenseType, code);
  }

  @Override
  public List<ExpenseBookCharge> getChargesByBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    return partnerBookService.getChargeByBook(expenseType,expenseBook);
  }

  @Override
  public void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    partnerBookService.prePersistAndSave(expenseType, (PartnerExpenseBook) expenseBook);
  }

  @Override
  public ExpenseBookCharge getNewCharge(ExpenseType expenseType, ExpenseBook expenseBook) {
    // The builder sets only the back-reference to the book; addChargeToBook is what puts the
    // charge into the book's list.
    return BusinessPartnerBookCharge.builder()
      .businessPartnerBook((BusinessPartnerBook)expenseBook).build();
  }

  /**
   * Appends to the book's live charge list, which must be non-null.
   */
  @Override
  public void addChargeToBook(ExpenseType expenseType, ExpenseBook expenseBook,
                              ExpenseBookCharge expenseBookCharge) {
    ((BusinessPartnerBook) expenseBook).getBusinessPartnerBookCharges()
      .add((BusinessPartnerBookCharge) expenseBookCharge);
  }

  @Override
  @Transactional
  public String getDateIdFromBookCode(String bookCode) {
    // Looks up the book by code, takes the first match, converts its timestamp into a local-epoch
    // day count and returns that number as a string. If the lookup returns an empty list, get(0)
    // throws IndexOutOfBoundsException.
    return DurationUtils.getDaysLocalEpoch(
            partnerBookService
                    .getBookByCodeIn(expenseType, Collections.singletonList(bookCode)).get(0)
                    .getBookTimestamp())
            .toString();
  }

  @Override
  @Transactional
  public String getProvisionCodeFromBookCode(String bookCode) {
    // The provision code is the OU code of the first matching book's run sheet, so the book needs
    // a run sheet.
    return partnerBookService
            .getBookByCodeIn(expenseType, Collections.singletonList(bookCode)).get(0)
            .getRunSheet().getOuCode();
  }

  @Override
  public List<ProvisionSummaryDTO> getBookProvisionAmount(Long startTimestamp, Long endTimestamp,
                                                          ExpenseType expenseType) {
    // Gives the service its own ArrayList copy of the eligible statuses instead of the shared
    // constant.
    return partnerBookService.getProvisionAmount(startTimestamp, endTimestamp,
      new ArrayList<>(Constants.PROVISION_ELIGIBLE_STATUS), expenseType);
  }
}
