/*
 * Reacts to a vendor becoming active by moving that vendor's fuel bills between statuses,
 * depending on whether each site has fuel card details. handle parses the VendorDTO and calls
 * updateFuelBills, which uses checkForCard to split the site codes into two lists. Sites with
 * cards get provisions generated for their DATA_MISSING bills, and those bills move on to NOT_PAID
 * or PENDING_FINANCE_APPROVAL. Sites without cards have their batches dissolved and their bills
 * moved back to DATA_MISSING, all within the transaction opened by handle.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.fuel.FuelBatchDetailService;
import com.dortavik.expense.billing.service.fuel.FuelBillDetailService;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.SiteExpenseDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.attribute.FuelAttributesDTO;
import com.dortavik.vms.enums.EventType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VendorEventHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(VendorEventHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private FuelBillDetailService fuelBillDetailService;

    @Autowired
    private FuelBatchDetailService fuelBatchDetailService;

    @PostConstruct
    private void init(){
        baseConsumer.register(this, EventType.VENDOR_ACTIVE.name());
    }

    @Override
    @Transactional
    public void handle(String payload, ExpenseType expenseType) {
        log.info("Received payload from Vendor for {} event : {}", EventType.VENDOR_ACTIVE, payload);
        try {
            VendorDTO vendorDTO = objectMapper.readValue(payload, VendorDTO.class);
            updateFuelBills(vendorDTO);
        } catch (Exception e) {
            log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException(String.format("Error occurred for payload %s, error %s", payload, ExceptionUtils.getFullStackTrace(e)));
        }
    }

    /**
     * Example: sites A (fuel expense with cards), B (fuel expense with an empty card list) and C
     * (no fuel expense) give cardPresent [A] and cardNotPresent [B, C]. Each list is acted on only
     * when it is non-empty.
     */
    private void updateFuelBills(VendorDTO vendorDTO) {
        List<SiteDTO> siteDTOList = vendorDTO.getSites();
        List<String> cardPresent = new ArrayList<>();
        List<String> cardNotPresent = new ArrayList<>();
        for(SiteDTO siteDTO : siteDTOList) {
            if (checkForCard(siteDTO)) {
                cardPresent.add(siteDTO.getCode());
            }else {
                cardNotPresent.add(siteDTO.getCode());
            }
        }
        if(CollectionUtils.isNotEmpty(cardPresent)) {
            try {
                // The lookup filters on DATA_MISSING, so it runs before the updates below that
                // take DATA_MISSING as their source status.
                List<Long> paymentIds = fuelBillDetailService.getProvisionPaymentIds(
                        cardPresent, Collections.singletonList(BookStatus.DATA_MISSING), Boolean.TRUE, Boolean.FALSE);
                fuelBillDetailService.generateProvisionForPaymentIds(paymentIds);
            } catch (Exception e) {
                // A provision failure is only logged, so the status updates below still run.
                log.error("Error occurred while creating provision for vendor: {}, Error -> {}",
                        vendorDTO.getVendorBasicDetails().getCode(), ExceptionUtils.getFullStackTrace(e));
            }
            // These two updates from DATA_MISSING differ only in their last flag; one sends
            // matching bills to NOT_PAID and the other to PENDING_FINANCE_APPROVAL.
            fuelBillDetailService.updateBillStatus(cardPresent, Arrays.asList(BookStatus.DATA_MISSING), BookStatus.NOT_PAID, Boolean.TRUE, Boolean.FALSE);
            fuelBillDetailService.updateBillStatus(cardPresent, Arrays.asList(BookStatus.DATA_MISSING), BookStatus.PENDING_FINANCE_APPROVAL, Boolean.TRUE, Boolean.TRUE);
        }
        if(CollectionUtils.isNotEmpty(cardNotPresent)) {
            // Batches for sites without cards are dissolved first, and then their NOT_PAID and
            // PENDING_FINANCE_APPROVAL bills are set back to DATA_MISSING.
            fuelBatchDetailService.dissolveBatch(cardNotPresent);
            fuelBillDetailService.updateBillStatus(
                    cardNotPresent,Arrays.asList(BookStatus.NOT_PAID, BookStatus.PENDING_FINANCE_APPROVAL),
                    BookStatus.DATA_MISSING, Boolean.FALSE, null);
        }
    }

    /**
     * Returns TRUE at the first FUEL expense whose attributes are present and hold a non-empty
     * card list, and FALSE otherwise, including for a site with no expenses. The cast through
     * Object lets the attributes be treated as FuelAttributesDTO. Attributes of another type throw
     * ClassCastException, which handle wraps.
     */
    private Boolean checkForCard(SiteDTO siteDTO) {
        for (SiteExpenseDTO siteExpenseDTO : siteDTO.getSiteExpenseDTOs()) {
            if(ExpenseType.FUEL.equals(siteExpenseDTO.getExpenseType())) {
                FuelAttributesDTO fuelAttributesDTO = (FuelAttributesDTO) (Object) siteExpenseDTO.getExpenseAttributes();
                if(fuelAttributesDTO!=null && CollectionUtils.isNotEmpty(fuelAttributesDTO.getCardDetails())) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
}
