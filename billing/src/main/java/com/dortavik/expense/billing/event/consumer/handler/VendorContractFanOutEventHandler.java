/*
 * Receives partner contract fan-out events. init registers this handler with BaseConsumer, and
 * handle parses each JSON payload into a ContractFanOutEvent and passes it to
 * ConsignmentDetailService inside one transaction.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.pojo.partner.ContractFanOutEvent;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.vms.enums.ExpenseType;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VendorContractFanOutEventHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(VendorContractFanOutEventHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;

    @Autowired
    private ConsignmentDetailService consignmentDetailService;

    @Autowired
    private ObjectMapper objectMapper;


    @PostConstruct
    private void init(){
        // The registration key is a plain string literal rather than an Event or EventType
        // constant, as the other handlers here use, so the compiler cannot check it.
        baseConsumer.register(this, "PARTNER_CONTRACT_FAN_OUT");
    }

    @Override
    @Transactional
    public void handle(String payload, ExpenseType expenseType) {
        log.info("Received payload for {} event : {}", "PARTNER_CONTRACT_FAN_OUT", payload);
        try {
            ContractFanOutEvent contractFanOutEvent = objectMapper.readValue(payload, ContractFanOutEvent.class);
            consignmentDetailService.handleFanOutEvent(contractFanOutEvent);
        } catch (Exception e) {
            // Parse errors and any exception from handleFanOutEvent are both wrapped in the
            // unchecked ExpenseBillingException with the payload and full stack trace. The
            // transaction rolls back and the failure passes on to the caller.
            log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException(String.format("Error occurred for payload %s, error %s", payload, ExceptionUtils.getFullStackTrace(e)));
        }
    }
}
