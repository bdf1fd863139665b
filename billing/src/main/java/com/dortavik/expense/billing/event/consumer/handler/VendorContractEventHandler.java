/*
 * Applies vendor contract updates. For each VENDOR_CONTRACT_UPDATE payload, handle asks
 * ExpenseService which class fits the given expense type, deserializes the JSON into that class,
 * and hands the resulting VendorContractDTO back to ExpenseService, all in one transaction.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.expense.billing.enums.Event;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.vms.enums.ExpenseType;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VendorContractEventHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(VendorContractEventHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;

    @Autowired
    private ExpenseService expenseService;

    @Autowired
    private ObjectMapper objectMapper;


    /**
     * Runs after injection, so baseConsumer is set when this handler registers.
     */
    @PostConstruct
    private void init(){
        baseConsumer.register(this, Event.VENDOR_CONTRACT_UPDATE.name());
    }

    @Override
    @Transactional
    public void handle(String payload, ExpenseType expenseType) {
        log.info("Received payload from VCMS for {} event : {}", Event.VENDOR_CONTRACT_UPDATE, payload);
        try {
            // The target class depends on expenseType and the result is cast to VendorContractDTO.
            // A class of another type throws ClassCastException, which the catch below wraps like
            // a parse error.
            VendorContractDTO vendorContractDTO = (VendorContractDTO) objectMapper.readValue(payload, expenseService.getContractDTODeserializationClass(expenseType));
            expenseService.handleContractEvent(vendorContractDTO);
        } catch (Exception e) {
            // Every failure is rethrown as the unchecked ExpenseBillingException, so the
            // transaction is rolled back and the caller sees the error.
            log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException(String.format("Error occurred for payload %s, error %s", payload, ExceptionUtils.getFullStackTrace(e)));
        }
    }
}
