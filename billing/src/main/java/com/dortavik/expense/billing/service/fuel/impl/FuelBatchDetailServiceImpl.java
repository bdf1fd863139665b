/*
 * Builds fuel bill batches and moves them through payment statuses. A validated filter selects
 * NOT_PAID bills, which are summed into a saved batch and linked to it. For payment, an uploaded
 * card-balance file is added to the batch's bill totals per site and spread over each site's fuel
 * cards up to their monthly limits. The result is written as a payment-sheet CSV and stored with
 * the upload under the batch name. Downloading that sheet moves the batch to INITIATED_PAYMENT,
 * and a change to PAID sends SMS and email notices built from the two stored files. changeStatus
 * publishes a fuel event for the batch's bill codes with the target status, and publishes the
 * stored status again if the change fails.
 */
package com.dortavik.expense.billing.service.fuel.impl;

import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.NotificationClient;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.dao.FuelBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseFileDetailDTO;
import com.dortavik.expense.billing.dto.FuelNotificationDTO;
import com.dortavik.expense.billing.dto.SmsRequestDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBatchDetailDTO;
import com.dortavik.expense.billing.dto.notification.EmailResponse;
import com.dortavik.expense.billing.dto.notification.SmsResponse;
import com.dortavik.expense.billing.entity.mysql.ExpenseFileDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBatchDetail;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.ExpenseFileType;
import com.dortavik.expense.billing.event.producer.ExpenseEventProducer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.fuel.FuelBatchDetailRepository;
import com.dortavik.expense.billing.service.ExpenseFileDetailService;
import com.dortavik.expense.billing.service.fuel.FuelBatchDetailService;
import com.dortavik.expense.billing.service.fuel.FuelBillDetailService;
import com.dortavik.expense.billing.service.fuel.FuelBillingTermService;
import com.dortavik.expense.billing.service.impl.EmailTemplateService;
import com.dortavik.expense.billing.utils.BASE64DecodedMultipartFile;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.finance.dto.EmailTemplateDTO;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.vms.dtos.SiteExpenseCardDetailsDTO;
import com.dortavik.vms.dtos.SiteSpocDetailDTO;
import com.dortavik.vms.dtos.VendorSiteSearchDTO;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.vms.enums.VendorSpocType;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FuelBatchDetailServiceImpl implements FuelBatchDetailService {

    private static final Logger log = LoggerFactory.getLogger(FuelBatchDetailServiceImpl.class);

    @Autowired
    private FuelBillDetailService fuelBillDetailService;

    @Autowired
    private ExpenseFileDetailService expenseFileDetailService;

    @Autowired
    private FuelBatchDetailRepository fuelBatchDetailRepository;

    /**
     * Base bucket name read from configuration. getFuelBookBucket appends a fixed sub-path to it,
     * and every upload and download in this class uses that combined path.
     */
    @Value("${finance.aws.bucket}")
    private String FINANCE_BUCKET;

    @Autowired
    private FuelBillingTermService fuelBillingTermService;

    @Autowired
    private FuelBookDao fuelBookDao;

    @Autowired
    private IS3Service is3Service;

    @Autowired
    private NotificationClient notificationClient;

    @Autowired
    private EmailTemplateService emailService;

    @Autowired
    private VMSServiceClient vmsServiceClient;

    /**
     * Supplies the SSO token that each VMS call in this class sends as a Bearer header.
     */
    @Autowired
    private ICacheFactory cacheFactory;

    /**
     * Publishes fuel events that carry bill codes and a status. changeStatus uses it both before a
     * change and, on failure, to restate the stored status.
     */
    @Autowired
    private ExpenseEventProducer expenseEventProducer;

    @Override
    @Transactional
    public FuelBatchDetailDTO showBatchDetail(ExpenseBookFilterDTO expenseBookFilterDTO) {
        // Validation also rewrites the filter's statuses to NOT_PAID only, so the preview sums the
        // same bills a batch created from this filter would take.
        validateAndUpdateFilterForBatch(expenseBookFilterDTO);

        // Throws when the matching bills total zero or less, so even a preview fails for an empty
        // or non-positive selection.
        return getBatchDetail(expenseBookFilterDTO);
    }

    @Override
    @Transactional
    public FuelBatchDetailDTO createBatchDetail(ExpenseBookFilterDTO expenseBookFilterDTO) {
        // Must run before getBatchDetail, because both the DAO query and associateFuelBillToBatch
        // read the filter that validation narrows to NOT_PAID bills.
        validateAndUpdateFilterForBatch(expenseBookFilterDTO);

        // Any failure in this block is logged with the filter and replaced by one generic
        // ExpenseBillingException, including the specific checks below. Callers therefore see only
        // the generic message, and the reason appears in the log.
        try {
            FuelBatchDetailDTO fuelBatchDetailDTO = getBatchDetail(expenseBookFilterDTO);
            // A null or zero bill count means the filter matched nothing, and the batch is
            // refused.
            if (fuelBatchDetailDTO.getBillCount() == null || fuelBatchDetailDTO.getBillCount() < 1L)
                throw new ExpenseBillingException(
                        String.format("Bill Details not found."));
            if (fuelBatchDetailDTO.getTotalBillAmount().compareTo(BigDecimal.ZERO) <= 0) {
                throw new ExpenseBillingException("cannot create batch with zero or less total amount.");
            }

            // The entity built here holds only the bill count and the amount totals. Status,
            // timestamps and pump type are added by the setters below.
            FuelBatchDetail fuelBatchDetail = convert(fuelBatchDetailDTO);
            // One timestamp serves as both the creation time and the status-change time, and the
            // date part of the batch name is formatted from it.
            Long currentTimestamp = DateTime.now().getMillis();
            fuelBatchDetail.setStatus(BookStatus.NOT_PAID);
            fuelBatchDetail.setStatusChangeTimestamp(currentTimestamp);
            fuelBatchDetail.setPumpType(expenseBookFilterDTO.getPumpType());
            fuelBatchDetail.setCreatedTimestamp(currentTimestamp);
            // createBatchName reads the pump type and the created timestamp, so those setters must
            // run first. It also takes the next value from a stored per-pump-type sequence.
            fuelBatchDetail.setBatchName(createBatchName(fuelBatchDetail));
            // The batch is saved before association so the bills are linked to the persisted
            // entity that save returns.
            fuelBatchDetail = fuelBatchDetailRepository.save(fuelBatchDetail);
            // Tags the bills matching the same validated filter with the new batch. The totals
            // above were computed from this same filter.
            fuelBookDao.associateFuelBillToBatch(expenseBookFilterDTO, fuelBatchDetail);
            return convert(fuelBatchDetail);
        } catch (Exception e) {
            log.error("Error while creating fuel batch details by filter: {}, error: {}", expenseBookFilterDTO,
                    ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException(
                    String.format("Error while creating fuel batch details"));
        }
    }

    private FuelBatchDetailDTO getBatchDetail(ExpenseBookFilterDTO expenseBookFilterDTO) {
        FuelBatchDetailDTO fuelBatchDetailDTO = fuelBookDao.showBatchDetailByFilter(expenseBookFilterDTO);
        // Shared by preview and create. A zero or negative total is rejected here, before
        // createBatchDetail repeats the check.
        if (fuelBatchDetailDTO.getTotalBillAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new ExpenseBillingException("cannot create batch with zero or less total amount.");
        }

        return fuelBatchDetailDTO;
    }

    @Override
    public FuelBatchDetailDTO getBatchByBatchName(String batchName) {
        try {
            // A null or empty name returns null without any repository lookup.
            FuelBatchDetailDTO fuelBatchDetailDTO = null;
            if (StringUtils.isNotEmpty(batchName)) {
                fuelBatchDetailDTO = convert(fuelBatchDetailRepository.findByBatchName(batchName));
                // Attaches the batch's stored file records. The payment sheet is attached only
                // once the batch has left NOT_PAID.
                setBatchFiles(fuelBatchDetailDTO);
            }
            return fuelBatchDetailDTO;
        } catch (Exception e) {
            log.error("Error while getting fuel batch details by batchName: {}, error: {}", batchName,
                    ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException(
                    String.format("Error while getting fuel batch details"));
        }
    }

    @Override
    public List<String> getBatchNamesByPattern(String pattern, String pumpType) {
        // Both arguments are required. An empty string passes this check.
        if (pattern == null || pumpType == null) {
            throw new ExpenseBillingException("Invalid request");
        }
        // CommonUtils turns the user text into a SQL match pattern, and the repository limits the
        // search to the given pump type.
        return fuelBatchDetailRepository.findContractByPattern(CommonUtils.createSqlPattern(pattern), pumpType);
    }

    @Override
    @Transactional
    public String changeStatus(String batchName, BookStatus toStatus, Boolean isManual) {
        try {
            FuelBatchDetail fuelBatchDetail = fuelBatchDetailRepository.findByBatchName(batchName);
            // A batch that is PAID or INITIATED_PAYMENT cannot be moved back to NOT_PAID through
            // this method, whether the call is manual or not.
            if ((BookStatus.PAID.equals(fuelBatchDetail.getStatus()) ||
                    BookStatus.INITIATED_PAYMENT.equals(fuelBatchDetail.getStatus())) &&
                    BookStatus.NOT_PAID.equals(toStatus)) {
                throw new ExpenseBillingException(String.format("Status change not allowed: %s -> %s",
                        fuelBatchDetail.getStatus().name(), toStatus.name()));
            }

            // The event goes out before any data changes and announces the target status. The
            // catch block below sends the stored status if a later step fails.
            sendFuelEventForBatch(batchName, toStatus);
            BookStatus fromStatus = fuelBatchDetail.getStatus();
            // Only manual changes are checked against the batch's transition table.
            // downloadPaymentSheet passes false and so skips this check.
            if (isManual) {
                checkValidStatusForBatch(fuelBatchDetail.getStatus(), toStatus);
            }
            // CommonUtils decides from the from/to pair whether the bills take the data-missing
            // path instead of a plain status update.
            Boolean checkDataMissing = CommonUtils.isDataMissingCheck(fromStatus, toStatus);
            Boolean dissolved = Boolean.FALSE;
            Long toDay = DateTime.now().getMillis();
            if (checkDataMissing) {
                // This may dissolve the batch. When it does, the status fields below are not
                // saved.
                dissolved = handleDataMissingBills(fuelBatchDetail, toStatus);
                // Files are archived only when the target is NOT_PAID (see archiveFile).
                archiveFile(batchName, toStatus);
            } else {
                // Bills in the batch get the new status and today's time. The DAO returns the
                // payment ids of the affected bills.
                List<Long> paymentIds = fuelBookDao.changeFuelBillStatus(fuelBatchDetail, toStatus, toDay);
                if (BookStatus.NOT_PAID.equals(toStatus)) {
                    // Moving bills back to NOT_PAID rebuilds provisions for those payment ids.
                    fuelBillDetailService.generateProvisionForPaymentIds(paymentIds);
                }
            }
            // A dissolved batch keeps its stored fields. Otherwise the status, change time and
            // payment date are saved. The payment date is set to now on every status change, not
            // only on PAID, and the notices read it as the payment time.
            if (!dissolved) {
                fuelBatchDetail.setStatusChangeTimestamp(DateTime.now().getMillis());
                fuelBatchDetail.setStatus(toStatus);
                fuelBatchDetail.setPaymentDate(toDay);
                fuelBatchDetail = fuelBatchDetailRepository.save(fuelBatchDetail);
            }
            // sendNotification loads the batch again by name and uses its payment date in the SMS
            // text and the email header.
            if(BookStatus.PAID.equals(toStatus)){
                sendNotification(fuelBatchDetail.getBatchName());
            }
            return fuelBatchDetail.getBatchName();
        } catch (Exception e) {
            // Re-reads the batch so the second event carries the status that is stored, not the
            // target announced at the start. The original exception is not passed on.
            FuelBatchDetail fuelBatchDetail = fuelBatchDetailRepository.findByBatchName(batchName);
            sendFuelEventForBatch(batchName, fuelBatchDetail.getStatus());
            throw new ExpenseBillingException(String.format("cannot change status for batch: %s", batchName));
        }
    }

    private void sendFuelEventForBatch(String batchName, BookStatus bookStatus) {
        // Bill codes are looked up again by batch name each time an event is sent.
        List<String> billCodes = fuelBillDetailService.getBillCodesByBatchName(batchName);
        expenseEventProducer.sendFuelEvent(billCodes, bookStatus);
    }

    @Async
    void sendNotification(String batchName) {
        // Every exception in here is logged with the batch name and swallowed, so problems with
        // notices do not reach changeStatus.
        try {
            FuelBatchDetail fuelBatchDetail = fuelBatchDetailRepository.findByBatchName(batchName);
            List<FuelNotificationDTO> notificationDTOS = fuelBookDao.getFuelBillForNotification(batchName);
            // Credited amounts per card are derived from the batch's stored payment sheet and
            // card-balance file, as traced in cardVsAmount.
            Map<String, BigDecimal> cardVsAmount = cardVsAmount(batchName);
            // SPOC details are requested for the distinct site codes of the batch's bills. The
            // card-details call below sends a list that can repeat site codes.
            List<SiteSpocDetailDTO> spocDetailDTOS =
                    vmsServiceClient.getSiteSpocDetail("Bearer " + cacheFactory.getSsoToken(), ExpenseType.FUEL,
                            notificationDTOS.stream().map(FuelNotificationDTO::getSiteCode)
                                    .collect(Collectors.toSet())).getResponse();
            List<SiteExpenseCardDetailsDTO> siteExpenseCardDetailsDTOS =
                    vmsServiceClient.getSiteCardDetails("Bearer " + cacheFactory.getSsoToken(), ExpenseType.FUEL,
                            notificationDTOS.stream().map(FuelNotificationDTO::getSiteCode)
                                    .collect(Collectors.toList())).getResponse();
            // When no card has a positive credited amount, nothing is sent. The VMS calls above
            // have still been made.
            if (MapUtils.isEmpty(cardVsAmount)) {
                return;
            }
            List<SmsRequestDTO> smsRequestDTOS =
                    prepareSmsPayload(fuelBatchDetail, spocDetailDTOS, siteExpenseCardDetailsDTOS, cardVsAmount);
            // One SMS per credited card. A non-success code is logged and the loop moves on to the
            // next message.
            smsRequestDTOS.forEach(dto -> {
                SmsResponse response = notificationClient.sendSms("expense-billing", dto);
                if (SmsResponse.SUCCESS_CODE.equals(response.getCode())) {
                    log.info("sms sent successfully, phone-list: {}, response: {}",
                            String.join("-", dto.getPhoneNumbers()),
                            response.getMessage());
                } else {
                    log.error("error while sending, phone-list: {}, error-code: {}, message: {}",
                            String.join("-", dto.getPhoneNumbers()), response.getCode(), response.getMessage());
                }
            });
            // Emails go out after all SMS attempts and reuse the same SPOC and card lookups.
            prepareAndSendEmail(fuelBatchDetail, notificationDTOS, spocDetailDTOS, siteExpenseCardDetailsDTOS,
                    cardVsAmount);
        } catch (Exception e) {
            log.error("cannot send notification for batch-name: {}, error: {}", batchName,
                    ExceptionUtils.getFullStackTrace(e));
        }
    }

    private void prepareAndSendEmail(FuelBatchDetail fuelBatchDetail, List<FuelNotificationDTO> notificationDTOS,
                                     List<SiteSpocDetailDTO> spocDetailDTOS,
                                     List<SiteExpenseCardDetailsDTO> siteExpenseCardDetailsDTOS,
                                     Map<String, BigDecimal> cardVsAmount) {
        try {
            // The template is fetched by a fixed code. Its body is a Velocity template rendered
            // once per site below.
            EmailTemplateDTO emailTemplateDTO = emailService.getByCode("FUEL_BILL_EMAIL_TEMPLATE");
            Map<String, List<FuelNotificationDTO>> siteVsFuelDto = new HashMap<>();
            Map<String, Set<String>> siteVsToEmail = new HashMap<>();
            // Vendor POC contacts become the per-site recipients. All other SPOCs, from every
            // site, form one cc list that is reused on each email.
            List<SiteSpocDetailDTO> to = spocDetailDTOS.stream().filter(
                    dto -> VendorSpocType.VENDOR_POC.equals(dto.getSpocType())).collect(Collectors.toList());
            List<SiteSpocDetailDTO> cc = spocDetailDTOS.stream().filter(
                    dto -> !VendorSpocType.VENDOR_POC.equals(dto.getSpocType())).collect(Collectors.toList());
            to.forEach(dto ->
                    siteVsToEmail.computeIfAbsent(dto.getSiteCode(), key -> new HashSet<>()).add(dto.getEmail()));
            notificationDTOS.forEach(dto ->
                    siteVsFuelDto.computeIfAbsent(dto.getSiteCode(), key -> new ArrayList<>()).add(dto));
            // Vendor details are fetched only for sites that have bills in the batch, and are
            // keyed by site code so the header can read the legal entity name.
            List<VendorSiteSearchDTO> siteSearchDTOS = vmsServiceClient.
                    getSiteVendorDetail("Bearer " + cacheFactory.getSsoToken(),
                            new ArrayList<>(siteVsFuelDto.keySet()))
                    .getResponse();
            Map<String, VendorSiteSearchDTO> siteVsVendor = new HashMap<>();
            siteSearchDTOS.forEach(dto -> siteVsVendor.put(dto.getSiteCode(), dto));
            Map<String, List<String>> siteVsCards = new HashMap<>();
            // Card numbers are grouped per site, in the order VMS returns them, and feed
            // generateHeader.
            siteExpenseCardDetailsDTOS.forEach(dto ->
                    dto.getFuelAttributesDTO().getCardDetails().forEach(
                            card -> siteVsCards.computeIfAbsent(dto.getSiteCode(), key -> new ArrayList<>()).add(
                                    card.getNumber())));
            // One email per site with bills in the batch. An exception for one site leaves the
            // loop, so later sites get no email, and the catch below logs it.
            for (Map.Entry<String, List<FuelNotificationDTO>> entry : siteVsFuelDto.entrySet()) {
                SendEmailRequest request = CommonUtils.prepareEmailRequest(emailTemplateDTO,
                        new ArrayList<>(siteVsToEmail.get(entry.getKey())),
                        cc.stream().map(SiteSpocDetailDTO::getEmail).collect(Collectors.toList()));
                VelocityContext context = new VelocityContext();
                // The template receives three variables: cells is the bill table, and header and
                // footer are lists of text rows. Their layout is decided by the template body.
                context.put("cells", generateFuelCell(siteVsFuelDto.get(entry.getKey())));
                context.put("header", generateHeader(entry.getKey(), fuelBatchDetail.getPumpType(), siteVsVendor,
                        cardVsAmount, siteVsCards.get(entry.getKey()), fuelBatchDetail.getPaymentDate()));
                context.put("footer", generateFooter(spocDetailDTOS));
                StringWriter sw = new StringWriter();
                // The template code is passed as the log tag for Velocity errors. The rendered
                // text becomes the email body.
                Velocity.evaluate(context, sw, emailTemplateDTO.getTemplateCode(), emailTemplateDTO.getBody());
                request.setBody(sw.toString());
                EmailResponse response = notificationClient.sendEmail("expense-billing", request);
                if (EmailResponse.SUCCESS_CODE.equals(response.getCode())) {
                    log.info("email sent, response to: {}, messageId: {}, message: {}",
                            String.join("-", request.getTo()), response.getMessageId(),
                            response.getMessage());
                } else {
                    log.error("error while sending email to: {}, error-code: {}, error-message: {}",
                            String.join("-", request.getTo()), response.getCode(),
                            response.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("error while sending email notification for batch:{}, card-amount: {}, error: {}",
                    fuelBatchDetail.getBatchName(), cardVsAmount, ExceptionUtils.getFullStackTrace(e));
        }
    }

    private List<List<String>> generateFuelCell(List<FuelNotificationDTO> fuelDTOS) {
        List<List<String>> cells = new ArrayList<>();
        // The first row is the column header from Constants. Each bill then adds one row in the
        // same column order.
        cells.add(Arrays.asList(Constants.FUEL_EMAIL_TABLE_HEADER));
        for (FuelNotificationDTO fuelDTO : fuelDTOS) {
            String billId = fuelDTO.getBillId();
            // When a bill has a note type, its reference id is appended: bill "B1" with reference
            // "R9" becomes "B1/( R9 )".
            billId = billId + (fuelDTO.getNoteType() == null ? "" : "/( " + fuelDTO.getReferenceId() + " )");
            // A null quantity becomes an empty cell. The amount is written in BigDecimal
            // engineering notation and must not be null.
            cells.add(Arrays.asList(
                    billId,
                    fuelDTO.getVehicleNumber(),
                    CommonUtils.timestampToFormattedString(fuelDTO.getBillDate(), "MM/dd/yyyy HH:mm"),
                    CommonUtils.timestampToFormattedString(fuelDTO.getPaymentDate(), "MM/dd/yyyy HH:mm"),
                    fuelDTO.getQuantity() == null ? "" : fuelDTO.getQuantity().toString(),
                    fuelDTO.getAmount().toEngineeringString()
            ));
        }
        return cells;
    }

    private List<String> generateFooter(List<SiteSpocDetailDTO> spocDetailDTOS) {
        List<String> footer = new ArrayList<>();
        // Uses the first SPOC of the operations type. If there is none, get() throws
        // NoSuchElementException, which prepareAndSendEmail catches, so no email is sent for that
        // call.
        SiteSpocDetailDTO spocDetailDTO = spocDetailDTOS.stream().filter(
                dto -> VendorSpocType.DORTAVIK_OPERATIONS.equals(dto.getSpocType())).findFirst().get();
        //row one
        footer.add(String.format(Constants.FUEL_EMAIL_FOOTER[0], spocDetailDTO.getName(), spocDetailDTO.getEmail(),
                spocDetailDTO.getPhoneNumber()));
        //row two
        footer.add(Constants.FUEL_EMAIL_FOOTER[1]);
        return footer;
    }

    private List<String> generateHeader(String siteCode, String pumpType,
                                        Map<String, VendorSiteSearchDTO> siteVsVendor,
                                        Map<String, BigDecimal> cardVsAmount,
                                        List<String> cardNumbers,
                                        Long paymentDate) {
        // Amount and card strings are built in parallel, so the nth amount belongs to the nth
        // card.
        List<String> header = new ArrayList<>();
        String amount = "";
        String cards = "";
        // Only cards with a positive credited amount are listed, in the site's card order. For
        // cards [C1, C2] with credits {C1: 380}, cards is "C1 " and amount is "380 ", each with a
        // trailing space.
        for (String cardNumber : cardNumbers) {
            if (cardVsAmount.containsKey(cardNumber) && cardVsAmount.get(cardNumber).compareTo(BigDecimal.ZERO) > 0) {
                cards = cards + cardNumber + " ";
                amount = amount + cardVsAmount.get(cardNumber).toString() + " ";
            }
        }
        //row one
        header.add(String.format(Constants.FUEL_EMAIL_HEADER[0], siteVsVendor.get(siteCode).getLegalEntityName(),
                pumpType));
        //row two
        header.add(String.format(Constants.FUEL_EMAIL_HEADER[1], amount, cards,
                CommonUtils.timestampToFormattedString(paymentDate, "MM/dd/yyyy HH:mm")));
        return header;
    }

    private List<SmsRequestDTO> prepareSmsPayload(FuelBatchDetail fuelBatchDetail,
                                                  List<SiteSpocDetailDTO> spocDetailDTOS,
                                                  List<SiteExpenseCardDetailsDTO> siteExpenseCardDetailsDTOS,
                                                  Map<String, BigDecimal> cardVsAmount) {
        try {
            // Returns an empty list when there are no SPOCs, no card details or no credited cards,
            // so the caller sends no SMS.
            if (CollectionUtils.isEmpty(spocDetailDTOS) || CollectionUtils.isEmpty(siteExpenseCardDetailsDTOS)
                    || cardVsAmount.size() < 1) {
                return new ArrayList<>();
            }
            List<SmsRequestDTO> requestDTOS = new ArrayList<>();
            Map<String, Set<String>> siteVsPhoneNumbers = new HashMap<>();
            Map<String, String> cardVsSite = new HashMap<>();
            // Phone numbers come only from vendor POC contacts and are deduplicated per site by
            // the set.
            spocDetailDTOS.stream().filter(dto -> VendorSpocType.VENDOR_POC.equals(dto.getSpocType())).collect(
                    Collectors.toList())
                    .forEach(dto -> siteVsPhoneNumbers.computeIfAbsent(dto.getSiteCode(),
                            key -> new HashSet<>()).add(dto.getPhoneNumber()));
            // Maps each card number to its site. If a card appears under two sites, the site
            // processed later wins.
            siteExpenseCardDetailsDTOS.forEach(dto -> dto.getFuelAttributesDTO().getCardDetails().forEach(
                    card -> cardVsSite.put(card.getNumber(), dto.getSiteCode())));
            // One confidential message per credited card, giving the amount, the card number and
            // the batch payment date.
            for (Map.Entry<String, BigDecimal> entry : cardVsAmount.entrySet()) {
                SmsRequestDTO dto = new SmsRequestDTO();
                dto.setConfidential(true);
                dto.setMessage(String.format("Northwind Freight has credited INR: %s to your Card #: %s on %s. " +
                                "Payment details sent over mail.", entry.getValue().toString(), entry.getKey(),
                        CommonUtils.timestampToFormattedString(fuelBatchDetail.getPaymentDate(),
                                "MM/dd/yyyy HH:mm")));
                // A card with no known site, or whose site has no vendor POC phone, is skipped and
                // gets no SMS.
                if (cardVsSite.containsKey(entry.getKey()) && siteVsPhoneNumbers.containsKey(
                        cardVsSite.get(entry.getKey()))) {
                    dto.setPhoneNumbers(new ArrayList<>(siteVsPhoneNumbers.get(cardVsSite.get(entry.getKey()))));
                    requestDTOS.add(dto);
                }

            }
            return requestDTOS;
        } catch (Exception e) {
            // Any exception yields an empty list, so the email step in sendNotification still
            // runs.
            log.error("error while setting up sms payload error: {}", ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    private Map<String, BigDecimal> cardVsAmount(String batchName) {
        // Reads the file records stored under the batch name. Amounts are computed only when there
        // are exactly two records: the card-balance upload and the payment sheet.
        List<ExpenseFileDetailDTO> fileDetailDTOS = expenseFileDetailService.getByEntityIdentifier(batchName);
        Map<String, BigDecimal> cardVsAmount = new HashMap<>();
        if (fileDetailDTOS != null && fileDetailDTOS.size() != 2) {
            return cardVsAmount;
        }
        // Each file is downloaded through downloadBatchFiles and decoded with the platform default
        // charset. get() throws if a file type is missing, and sendNotification catches that.
        String cardUpload = new String(downloadBatchFiles(fileDetailDTOS.stream().filter(
                dto -> ExpenseFileType.CARD_BALANCES_UPLOAD.equals(dto.getFileType())).findFirst().get().getFileHash())
                .getBody());
        String paymentSheet = new String(downloadBatchFiles(fileDetailDTOS.stream().filter(
                dto -> ExpenseFileType.PAYMENT_SHEET_DOWNLOAD.equals(dto.getFileType())).findFirst().get()
                .getFileHash()).getBody());
        // Both files are read as CSV lines. Index 0 is skipped as the header, column 0 is the card
        // number and column 1 is the amount.
        String[] cardUploads = cardUpload.split("\n");
        String[] paymentSheets = paymentSheet.split("\n");
        // The payment sheet gives the target amount for each card listed in it.
        for (int i = 1; i < paymentSheets.length; i++) {
            cardVsAmount.put(paymentSheets[i].split(",")[0].trim(),
                    new BigDecimal(paymentSheets[i].split(",")[1].trim()));
        }
        // Subtracts each card's uploaded balance from its target. Example: target 500 and balance
        // 120 leaves 380 as the credit; balance 600 gives -100, so the card is removed. Cards
        // present only in the balance file are ignored.
        for (int i = 1; i < cardUploads.length; i++) {
            String cardNumber = cardUploads[i].split(",")[0].trim();
            BigDecimal amount = cardVsAmount.get(cardNumber);
            if (amount != null) {
                amount = amount.subtract(new BigDecimal(cardUploads[i].split(",")[1].trim()));
                if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                    cardVsAmount.remove(cardNumber);
                } else {
                    cardVsAmount.put(cardNumber, amount);
                }
            }
        }
        return cardVsAmount;
    }

    private Boolean handleDataMissingBills(FuelBatchDetail fuelBatchDetail, BookStatus toStatus) {
        // The DAO returns how many paid bills of the batch it untagged. That count decides
        // dissolution below.
        int count = fuelBookDao.unTagPaidBillsOnStatusChange(fuelBatchDetail.getId());
        // The batch's sites are checked against VMS fuel card details.
        List<String> siteCodes = fuelBookDao.getSiteCodesFromBatch(fuelBatchDetail.getId());
        Response<List<SiteExpenseCardDetailsDTO>> response =
                vmsServiceClient.getSiteCardDetails("Bearer " + cacheFactory.getSsoToken(), ExpenseType.FUEL,
                        siteCodes);
        List<SiteExpenseCardDetailsDTO> dtos = response.getResponse();
        Set<String> present = new HashSet<>();
        Set<String> notPresent = new HashSet<>();
        // CommonUtils fills present and notPresent from the card details and the site codes. Bills
        // of notPresent sites are untagged too and added to the count.
        CommonUtils.setSiteVsCard(dtos, present, notPresent, siteCodes);
        if (CollectionUtils.isNotEmpty(notPresent)) {
            count += fuelBookDao.unTagPaidBillsOnStatusChange(fuelBatchDetail.getId(), new ArrayList<>(notPresent)).intValue();
        }
        // Bills still in the batch are set back to NOT_PAID with no payment date, and their
        // provisions are rebuilt, whatever the target status is.
        List<Long> paymentIds = fuelBookDao.changeFuelBillStatus(fuelBatchDetail, BookStatus.NOT_PAID, null);
        fuelBillDetailService.generateProvisionForPaymentIds(paymentIds);
        // The batch is dissolved when any bill was untagged or DISSOLVED was requested. The same
        // condition is returned so changeStatus skips saving the status.
        if (count > 0 || BookStatus.DISSOLVED.equals(toStatus)) {
            dissolveBatchByIds(Arrays.asList(fuelBatchDetail.getId()));
        }
        return (count > 0) || BookStatus.DISSOLVED.equals(toStatus);
    }

    @Override
    public List<BookStatus.BookStatusDTO> getNextBatchStatus(BookStatus fromStatus) {
        // Allowed next statuses come from the transition table in FuelBatchDetail. Each is paired
        // with its display name for the client.
        Set<BookStatus> bookStatuses = FuelBatchDetail.getNextStatus(fromStatus);
        return bookStatuses.stream()
                .map(status -> new BookStatus.BookStatusDTO(status, status.getDisplayName()))
                .collect(Collectors.toList());
    }

    @Override
    public FuelBatchDetail convert(FuelBatchDetailDTO fuelBatchDetailDTO) {
        if (fuelBatchDetailDTO != null) {
            // Only the count and the totals are copied. Status, timestamps, pump type and name are
            // set by createBatchDetail.
            return FuelBatchDetail.builder()
                    .billCount(fuelBatchDetailDTO.getBillCount())
                    .totalBillAmount(fuelBatchDetailDTO.getTotalBillAmount())
                    .totalDiscountAmount(fuelBatchDetailDTO.getTotalDiscountAmount())
                    .build();
        }
        return null;
    }

    @Override
    public FuelBatchDetailDTO convert(FuelBatchDetail fuelBatchDetail) {
        if (fuelBatchDetail != null) {
            // A stored batch must have a status, because getDisplayName is called on it without a
            // null check.
            return FuelBatchDetailDTO.builder()
                    .pumpType(fuelBatchDetail.getPumpType())
                    .batchName(fuelBatchDetail.getBatchName())
                    .status(new BookStatus.BookStatusDTO(fuelBatchDetail.getStatus(),
                            fuelBatchDetail.getStatus().getDisplayName()))
                    .statusChangeTimestamp(fuelBatchDetail.getStatusChangeTimestamp())
                    .paymentDate(fuelBatchDetail.getPaymentDate())
                    .billCount(fuelBatchDetail.getBillCount())
                    .totalBillAmount(fuelBatchDetail.getTotalBillAmount())
                    .totalDiscountAmount(fuelBatchDetail.getTotalDiscountAmount())
                    .build();
        }
        return null;
    }

    @Override
    @Transactional
    public ImportLog uploadCardDetails(String batchName, MultipartFile file) {
        // Upload is allowed only for an existing batch in NOT_PAID.
        FuelBatchDetail fuelBatchDetail = fuelBatchDetailRepository.findByBatchName(batchName);
        validateBatchForUpload(fuelBatchDetail, BookStatus.NOT_PAID);
        ExpenseFileDetailDTO expenseFileDetailDTO;
        // The payment sheet is built and stored first. Its validations, such as site mismatch or a
        // card over its limit, throw before the card-balance file is stored.
        createPaymentSheet(file, fuelBatchDetail);
        // The raw upload is stored as CARD_BALANCES_UPLOAD under the batch name. Together with the
        // payment sheet, these are the two files cardVsAmount reads after payment.
        expenseFileDetailDTO = uploadCardBalances(batchName, file);
        ImportLog importLog = new ImportLog();
        importLog.setStatus(ImportStatus.SUCCESS);
        importLog.setImportedFileS3Url(expenseFileDetailDTO.getFileHash());
        importLog.setImportedFileS3Url(getFuelBookBucket());
        return importLog;
    }

    @Override
    public ResponseEntity<byte[]> downloadCardDetails(String pumpType) {
        // Exports the cards of every site under the pump type's billing terms, named
        // "<pumpType>-card_numbers.csv".
        List<SiteExpenseCardDetailsDTO> cardDetailsDTOS = fuelBillingTermService.getSiteCodesByPumpType(pumpType);
        String csvFile = CommonUtils.createCardDownloadCSV(cardDetailsDTOS);
        return CommonUtils.flushBytes(csvFile.getBytes(), pumpType + "-" + "card_numbers.csv");
    }

    @Override
    @Transactional
    public ResponseEntity<byte[]> downloadPaymentSheet(String batchName) {
        FuelBatchDetail fuelBatchDetail = fuelBatchDetailRepository.findByBatchName(batchName);
        // Only a NOT_PAID batch can be downloaded. Afterwards the batch is INITIATED_PAYMENT, so a
        // second download fails this check.
        validateBatchForUpload(fuelBatchDetail, BookStatus.NOT_PAID);
        ExpenseFileDetailDTO paymentSheet =
                expenseFileDetailService.getByEntityIdentifierAndFileType(fuelBatchDetail.getBatchName(),
                        ExpenseFileType.PAYMENT_SHEET_DOWNLOAD);
        // The response bytes are prepared before the status change. If changeStatus throws, the
        // whole download fails.
        ResponseEntity<byte[]> responseEntity = CommonUtils.flushBytes(
                expenseFileDetailService.downloadFileByFileHash(paymentSheet.getFileHash(), getFuelBookBucket()),
                fuelBatchDetail.getBatchName() + "-" + "payment_sheet.csv");
        // isManual is false, so the transition table is not consulted for this move.
        changeStatus(fuelBatchDetail.getBatchName(), BookStatus.INITIATED_PAYMENT, Boolean.FALSE);
        return responseEntity;
    }

    @Override
    @Transactional
    public ResponseEntity<byte[]> downloadBatchFiles(String fileHash) {
        // The record is looked up by hash first to get the download file name. A missing record
        // gives a generic "file not found" error.
        ExpenseFileDetailDTO expenseFileDetailDTO = expenseFileDetailService.getByFileHash(fileHash);
        if (expenseFileDetailDTO == null) {
            log.error("file not found: {}", fileHash);
            throw new ExpenseBillingException(String.format("file not found"));
        }
        return CommonUtils.flushBytes(expenseFileDetailService.downloadFileByFileHash(fileHash, getFuelBookBucket()),
                expenseFileDetailDTO.getFileName());
    }

    @Override
    @Transactional
    public void dissolveBatch(List<String> siteCodes) {
        // Finds the batches holding bills of these sites. Only NOT_PAID batches among them are
        // changed.
        List<Long> batchIds = fuelBillDetailService.getBatchIds(siteCodes);
        if (CollectionUtils.isEmpty(batchIds)) {
            return;
        }
        batchIds = fuelBatchDetailRepository.getBYBatchIdAndStatus(batchIds, BookStatus.NOT_PAID);
        if (CollectionUtils.isNotEmpty(batchIds)) {
            // Removes only these sites' bills from the batches, then marks those batches
            // dissolved. PAID and INITIATED_PAYMENT batches are left as they are.
            fuelBillDetailService.removeFromBatch(siteCodes, batchIds);
            fuelBatchDetailRepository.dissolveBatch(batchIds);
        }
    }

    @Override
    @Transactional
    public void dissolveBatchByIds(List<Long> batchIds) {
        // A null or empty list does nothing. Otherwise all bills are removed from the batches
        // before they are marked dissolved.
        if (CollectionUtils.isNotEmpty(batchIds)) {
            fuelBookDao.removeFromBatch(batchIds);
            fuelBatchDetailRepository.dissolveBatch(batchIds);
        }
    }

    private String createBatchName(FuelBatchDetail fuelBatchDetail) {
        // Name format is "<pumpType>-<MM/dd/yyyy of creation>-<sequence>". The sequence comes from
        // the DAO under key "fuelBatchDetail" per pump type, is parsed with Integer.valueOf, and
        // is zero-padded by CommonUtils.
        return new StringBuilder(fuelBatchDetail.getPumpType())
                .append("-")
                .append(CommonUtils.timestampToFormattedString(fuelBatchDetail.getCreatedTimestamp(), "MM/dd/yyyy"))
                .append("-")
                .append(CommonUtils.prefixZeros(Constants.FUEL_BATCH_CODE_SEQUENCE_LENGTH,
                        Integer.valueOf(fuelBookDao.getAndUpdateNextSequence("fuelBatchDetail",
                                fuelBatchDetail.getPumpType()))))
                .toString();
    }

    private void checkValidStatusForBatch(BookStatus fromStatus, BookStatus toStatus) {
        // Any target not in the allowed set for the current status is rejected.
        Set<BookStatus> nextStatuses = FuelBatchDetail.getNextStatus(fromStatus);
        if (!nextStatuses.contains(toStatus)) {
            throw new ExpenseBillingException(String.format("Invalid Status change."));
        }
    }

    private void validateAndUpdateFilterForBatch(ExpenseBookFilterDTO expenseBookFilterDTO) {
        // Checks run in order: filter present, pump type, both ends of the date range, no batch
        // name, and no excluded statuses.
        if (expenseBookFilterDTO == null) {
            throw new ExpenseBillingException(String.format("Filter cannot be null "));
        }
        if (expenseBookFilterDTO.getPumpType() == null) {
            throw new ExpenseBillingException(String.format("Pump Type is mandatory "));
        }
        if (expenseBookFilterDTO.getCreatedFrom() == null || expenseBookFilterDTO.getCreatedTo() == null) {
            throw new ExpenseBillingException(String.format("Date range is mandatory."));
        }
        if (StringUtils.isNotEmpty(expenseBookFilterDTO.getBatchName())) {
            throw new ExpenseBillingException(String.format("Batch Name filter not allowed, Invalid filter for Batch."));
        }
        // DATA_MISSING and PENDING_FINANCE_APPROVAL bills cannot be batched, so a filter asking
        // for either is refused.
        if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses()) &&
                (expenseBookFilterDTO.getStatuses().contains(BookStatus.DATA_MISSING) ||
                        expenseBookFilterDTO.getStatuses().contains(BookStatus.PENDING_FINANCE_APPROVAL))) {
            throw new ExpenseBillingException(String.format("%s or %s status not allowed, Invalid filter for Batch.",
                    BookStatus.DATA_MISSING.getDisplayName(), BookStatus.PENDING_FINANCE_APPROVAL.getDisplayName()));
        }
        // When bill codes are given, every one must be NOT_PAID. For example, 3 codes of which the
        // count finds 2 NOT_PAID gives 3 != 2, and the request is rejected.
        if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes()) &&
                expenseBookFilterDTO.getExpenseBookCodes().size() !=
                        fuelBillDetailService.getCountByCodeAndStatusIn(expenseBookFilterDTO.getExpenseBookCodes(),
                                Arrays.asList(BookStatus.NOT_PAID)).intValue()) {
            throw new ExpenseBillingException("Only not paid bills allowed for Batch.");
        }
        // Whatever statuses were requested, the filter leaves here with NOT_PAID only.
        expenseBookFilterDTO.setStatuses(Arrays.asList(BookStatus.NOT_PAID));
    }

    private void validateBatchForUpload(FuelBatchDetail fuelBatchDetail, BookStatus bookStatus) {
        // A null batch means the name was not found, and any status other than the required one is
        // refused.
        if (fuelBatchDetail == null) {
            throw new ExpenseBillingException("Batch name does not exists.");
        }
        if (!bookStatus.equals(fuelBatchDetail.getStatus())) {
            throw new ExpenseBillingException("Action allowed for only " + bookStatus.getDisplayName() + " batch");
        }
    }

    private void archiveFile(String batchName, BookStatus toStatus) {
        // Files are archived only when bills revert to NOT_PAID.
        if (BookStatus.NOT_PAID.equals(toStatus)) {
            expenseFileDetailService.archiveFiles(batchName);
        }
    }

    private void createPaymentSheet(MultipartFile file, FuelBatchDetail fuelBatchDetail) {
        // Card details for every site under the pump type. An empty result is refused before
        // parsing the file.
        List<SiteExpenseCardDetailsDTO> cardDetailsDTOS =
                fuelBillingTermService.getSiteCodesByPumpType(fuelBatchDetail.getPumpType());
        if (CollectionUtils.isEmpty(cardDetailsDTOS)) {
            throw new ExpenseBillingException("card-numbers and site mismatch");
        }
        Map<String, String> cardVsSiteCode = new HashMap<>();
        Map<String, BigDecimal> siteCodeVsTotalAmount = new HashMap<>();
        Map<String, BigDecimal> cardVsLimit = new HashMap<>();
        Map<String, List<String>> siteVSCardList = new HashMap<>();
        // Builds four lookups from the card details. Every site with a card starts at zero, so it
        // takes part in allocation even without bills.
        cardDetailsDTOS.forEach(detailDTO -> {
            detailDTO.getFuelAttributesDTO().getCardDetails().forEach(dto -> {
                cardVsSiteCode.put(dto.getNumber(), detailDTO.getSiteCode());
                siteCodeVsTotalAmount.put(detailDTO.getSiteCode(), BigDecimal.ZERO);
                cardVsLimit.put(dto.getNumber(), dto.getMonthlyLimit());
                siteVSCardList.computeIfAbsent(detailDTO.getSiteCode(), k -> new ArrayList<>()).add(dto.getNumber());
            });
        });
        // Parses the uploaded balances, passing in only the card numbers known for the pump type.
        Map<String, BigDecimal> cardVsAmount = CommonUtils.parseCardBalanceFile(file, cardVsSiteCode.keySet());
        // Each parsed amount must be within its card's monthly limit. An amount equal to the limit
        // passes.
        validateCardLimit(cardVsAmount, cardVsLimit);
        // Sums the uploaded card amounts per site.
        cardVsAmount.forEach((cardNumber, amount) -> {
            siteCodeVsTotalAmount.put(cardVsSiteCode.get(cardNumber),
                    siteCodeVsTotalAmount.get(cardVsSiteCode.get(cardNumber)).add(cardVsAmount.get(cardNumber)));
        });
        // Bill totals per site come from the batch. A site with bills but no cards is refused as a
        // corrupted card file.
        Map<String, BigDecimal> siteVsBillAmount = fuelBookDao.getSiteCodeVsAmount(fuelBatchDetail.getBatchName());
        log.info("fuel bills site-code and amount: {}, \n card site-code and amount: {}",
                siteVsBillAmount, siteCodeVsTotalAmount);
        siteVsBillAmount.forEach((siteCode, billAmount) -> {
            if (!siteCodeVsTotalAmount.containsKey(siteCode)) {
                log.error("site-code mismatch between card file and fuel bill, site-code: {}", siteCode);
                throw new ExpenseBillingException("corrupted card file.");
            }
            // Site total is the sum of its uploaded card balances plus its batch bill amount.
            siteCodeVsTotalAmount.put(siteCode,
                    siteCodeVsTotalAmount.get(siteCode).add(billAmount));
        });
        // allocateToCard overwrites cardVsAmount for every card of every site, so the sheet lists
        // all cards of the pump type.
        allocateToCard(siteCodeVsTotalAmount, siteVSCardList, cardVsLimit, cardVsAmount);
        createPaymentSheetAndUpload(cardVsAmount, fuelBatchDetail);
    }

    // Fills each site's cards up to their limits in order; any remainder goes to the last card.
    private void allocateToCard(Map<String, BigDecimal> siteCodeVsTotalAmount,
                                Map<String, List<String>> siteVSCardList,
                                Map<String, BigDecimal> cardVsLimit,
                                Map<String, BigDecimal> cardVsAmount) {
        // Example: site total 1500, card A limit 1000, card B limit 400. A gets 1000 and 500
        // remains. B's limit is below 500, so B gets 400 and 100 remains. The loop ends at i == 2,
        // so B becomes 500. With a total of 300 instead, A gets 300, the loop stops at i == 1, and
        // B is set to zero.
        for (Map.Entry<String, BigDecimal> siteEntry : siteCodeVsTotalAmount.entrySet()) {
            BigDecimal total = siteEntry.getValue();
            String siteCode = siteEntry.getKey();
            List<String> cardNumbers = siteVSCardList.get(siteCode);
            int i = 0;
            // Stops when the total reaches zero or the site's cards run out.
            while (total.compareTo(BigDecimal.ZERO) > 0 && i < cardNumbers.size()) {
                if (total.compareTo(cardVsLimit.get(cardNumbers.get(i))) > 0) {
                    cardVsAmount.put(cardNumbers.get(i), cardVsLimit.get(cardNumbers.get(i)));
                    total = total.subtract(cardVsLimit.get(cardNumbers.get(i)));
                } else {
                    cardVsAmount.put(cardNumbers.get(i), total);
                    total = BigDecimal.ZERO;
                }
                i++;
            }
            // i equals the card count only when every card received an amount. The remainder,
            // possibly zero, is then added to the last card even beyond its limit.
            if (i == cardNumbers.size()) {
                cardVsAmount.put(cardNumbers.get(i - 1), cardVsAmount.get(cardNumbers.get(i - 1)).add(total));
            }
            // Cards not reached because the total hit zero are written as zero.
            while (i < cardNumbers.size()) {
                cardVsAmount.put(cardNumbers.get(i), BigDecimal.ZERO);
                i++;
            }
        }
    }

    private ExpenseFileDetailDTO createPaymentSheetAndUpload(Map<String, BigDecimal> cardVsAmount,
                                                             FuelBatchDetail fuelBatchDetail) {
        StringBuilder paymentSheetCSV = new StringBuilder();
        // Header row, then one "card,amount" line per card in HashMap order. cardVsAmount later
        // reads these two columns and skips the first line.
        CommonUtils.createHeader(paymentSheetCSV, Constants.CARD_FILE_HEADERS);
        cardVsAmount.forEach((card, amount) -> {
            paymentSheetCSV.append(card).append(",").append(amount).append("\n");
        });
        // The CSV is wrapped as a multipart file named payment_sheet.csv so it goes through the
        // same upload path as user files.
        MultipartFile paymentFile = new BASE64DecodedMultipartFile("payment_sheet.csv",
                "payment_sheet.csv",
                "text/csv",
                paymentSheetCSV.toString().getBytes());
        // archiveFiles runs for the batch name before the new sheet is saved. The card-balance
        // file is saved later by uploadCardBalances, after this call.
        expenseFileDetailService.archiveFiles(fuelBatchDetail.getBatchName());
        ExpenseFileDetail paymentFileDetail = expenseFileDetailService.upload(paymentFile, getFuelBookBucket());
        paymentFileDetail.setEntityIdentifier(fuelBatchDetail.getBatchName());
        paymentFileDetail.setFileType(ExpenseFileType.PAYMENT_SHEET_DOWNLOAD);
        return expenseFileDetailService.createAndSave(paymentFileDetail);
    }

    private ExpenseFileDetailDTO uploadCardBalances(String batchName, MultipartFile file) {
        // The upload goes to the fuel-book bucket path, and its record is tied to the batch name
        // for later lookup by cardVsAmount and setBatchFiles.
        ExpenseFileDetail expenseFileDetail = expenseFileDetailService.upload(file, getFuelBookBucket());
        expenseFileDetail.setEntityIdentifier(batchName);
        expenseFileDetail.setFileType(ExpenseFileType.CARD_BALANCES_UPLOAD);
        return expenseFileDetailService.createAndSave(expenseFileDetail);
    }

    private void setBatchFiles(FuelBatchDetailDTO fuelBatchDetailDTO) {
        List<ExpenseFileDetailDTO> fileDetails = expenseFileDetailService.getByEntityIdentifier(
                fuelBatchDetailDTO.getBatchName());
        fileDetails.forEach(file -> {
            // Sorts file records by type. Other types are ignored, and a later record of the same
            // type replaces an earlier one on the DTO.
            switch (file.getFileType()) {
                case CARD_BALANCES_UPLOAD:
                    fuelBatchDetailDTO.setCardBalances(file);
                    break;
                case PAYMENT_SHEET_DOWNLOAD:
                    // The payment sheet stays hidden while the batch is NOT_PAID. It becomes
                    // visible once downloadPaymentSheet moves the batch on.
                    if (!BookStatus.NOT_PAID.equals(fuelBatchDetailDTO.getStatus().getKey())) {
                        fuelBatchDetailDTO.setPaymentSheet(file);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    private String getFuelBookBucket() {
        // For a configured bucket "finance", this yields "finance/vms/fuel-book".
        StringBuilder bucket = new StringBuilder(FINANCE_BUCKET);
        return bucket.append("/").append("vms").append("/").append("fuel-book").toString();
    }

    private void validateCardLimit(Map<String, BigDecimal> cardVsAmount, Map<String, BigDecimal> cardVsLimit) {
        cardVsAmount.forEach((card, amount) -> {
            // A card whose amount exceeds its monthly limit aborts the upload with the card and
            // the amount in the message.
            if (cardVsLimit.get(card).compareTo(amount) < 0) {
                throw new ExpenseBillingException(String.format("card limit exceed card: %s amount: %s", card, amount));
            }
        });
    }

}
