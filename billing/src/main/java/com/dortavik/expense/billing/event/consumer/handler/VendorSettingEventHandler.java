/*
 * Forwards vendor setting changes. init registers this handler with BaseConsumer under
 * VENDOR_SETTING_UPDATE. handle then parses each JSON payload into a VendorSettingDTO and passes
 * it to ExpenseService within one transaction, together with the expense type it was called with.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.EventType;
import com.dortavik.vms.enums.ExpenseType;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VendorSettingEventHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(VendorSettingEventHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ExpenseService expenseService;

    @PostConstruct
    private void init(){
        baseConsumer.register(this, EventType.VENDOR_SETTING_UPDATE.name());
    }

    @Override
    @Transactional
    public void handle(String payload, ExpenseType expenseType) {
        log.info("Received payload from Vendor for {} event : {}", EventType.VENDOR_SETTING_UPDATE, payload);
        try {
            VendorSettingDTO vendorSettingDTO = objectMapper.readValue(payload, VendorSettingDTO.class);
            // The expense type goes through to the service here, rather than choosing the payload
            // class as it does in the contract handler.
            expenseService.handleVendorSettingUpdateEvent(expenseType, vendorSettingDTO);
        } catch (Exception e) {
            // Parse and service failures alike are rethrown as the unchecked
            // ExpenseBillingException carrying the payload and full stack trace, which rolls back
            // the transaction.
            log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException(String.format("Error occurred for payload %s, error %s", payload, ExceptionUtils.getFullStackTrace(e)));
        }
    }
}
