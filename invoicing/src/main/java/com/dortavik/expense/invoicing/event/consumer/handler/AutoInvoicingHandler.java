/*
 * Consumes auto-invoicing events registered under "AUTO_INVOICING_HEADER", turning each JSON
 * payload into an AutoInvoiceRequest and passing it to the estimate service to build an estimate.
 * When processing fails, handle reads the persisted retry count, raises it by one and saves the
 * request; below the limit it rethrows, and at the limit it resets auto invoicing for the request
 * instead. retryConsumer runs a stored request back through handle by serializing it again. The
 * nested KafkaResponseListener is a send callback that records whether publishing a request
 * succeeded or failed.
 */
package com.dortavik.expense.invoicing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.invoicing.entity.mongo.AutoInvoiceRequest;
import com.dortavik.expense.invoicing.enums.AutoInvoiceRequestStatus;
import com.dortavik.expense.invoicing.event.consumer.BaseConsumer;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mongo.AutoInvoiceRequestRepository;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.impl.EstimateServiceImpl;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.ListenableFutureCallback;

@Service
public class AutoInvoicingHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(AutoInvoicingHandler.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private EstimateService estimateService;

  @Autowired
  private AutoInvoiceRequestRepository invoiceRequestRepository;

  @PostConstruct
  private void init() {
    baseConsumer.register(this, "AUTO_INVOICING_HEADER");
  }

  @Override
  public void handle(String payload) {
    // Declared outside the try so the catch block can tell whether the payload was parsed; if
    // readValue itself fails, request stays null and the error is only logged, not rethrown.
    AutoInvoiceRequest request = null;
    try {
      request = objectMapper.readValue(payload, AutoInvoiceRequest.class);
      log.info(
          "auto invoicing request received vendor-code: {}, expense: {}",
          request.getVendorCode(),
          request.getExpenseType());

      estimateService.createAutoEstimate(request);
    } catch (Exception e) {
      log.error(
          "error while processing auto invoicing event: {}\nerror: {}",
          payload,
          ExceptionUtils.getFullStackTrace(e));
      // resetting the request so as to not let this request suck in consumer forever
      if (request != null) {
        // The retry count is taken from the stored document rather than the payload, which may
        // carry an older count; when no document exists for the id, the payload's own count is
        // kept.
        request.setRetryCount(
            invoiceRequestRepository
                .findById(request.getId())
                .map(AutoInvoiceRequest::getRetryCount)
                .orElse(request.getRetryCount()));
        // Trace: a stored count of 3 becomes 4 and the error is rethrown; 4 becomes 5, nothing is
        // rethrown and resetAutoInvoicing runs; FAILED is set only when the stored count is
        // already 5 or more.
        if (request.getRetryCount() >= 5) {
          request.setStatus(AutoInvoiceRequestStatus.FAILED);
        }
        request.setRetryCount(request.getRetryCount() + 1);
        invoiceRequestRepository.save(request);
        // Rethrowing passes the failure up to the caller of handle; once the count reaches 5 the
        // exception is swallowed here.
        if (request.getRetryCount() < 5) {
          throw new ExpenseInvoicingException(
              String.format("Error consuming payload. Error - %s", ExceptionUtils.getFullStackTrace(e)));
        }
        else
          estimateService.resetAutoInvoicing(request.getId());
      }
    }
  }

  /**
   * Returns "FAILURE" when no request has this id or handle throws, otherwise "SUCCESS"; handle
   * can also return normally after logging an error, for example when the payload does not parse
   * or the retry limit is reached.
   */
  public String retryConsumer(String requestId) {
    AutoInvoiceRequest request = invoiceRequestRepository.findById(requestId).orElse(null);
    if (request != null) {
      try {
        handle(objectMapper.writeValueAsString(request));
        return "SUCCESS";
      } catch (Exception e) {
        log.error("error while retrying consumer: {}", requestId);
        return "FAILURE";
      }
    } else return "FAILURE";
  }

  /**
   * Callback for the result of sending a request record; the record value must be an
   * AutoInvoiceRequest in JSON and its key the request id.
   */
  public static class KafkaResponseListener
      implements ListenableFutureCallback<SendResult<String, String>> {

    private static final Logger log = LoggerFactory.getLogger(KafkaResponseListener.class);

    private ProducerRecord<String, String> record;
    private EstimateServiceImpl estimateService;
    private ObjectMapper mapper;
    private AutoInvoiceRequestRepository requestRepository;

    public KafkaResponseListener(
        ProducerRecord record,
        EstimateServiceImpl estimateService,
        ObjectMapper mapper,
        AutoInvoiceRequestRepository requestRepository) {
      this.record = record;
      this.estimateService = estimateService;
      this.mapper = mapper;
      this.requestRepository = requestRepository;
    }

    /**
     * Turns the record value back into a request and marks it PUBLISH_FAILED through
     * handleFailure; errors in that step are logged and not passed on.
     */
    @Override
    public void onFailure(Throwable throwable) {
      log.info(
          " fail to send record {} \nreason: {}\nstackTrace: {}, exception: {}",
          record,
          throwable.getMessage(),
          throwable.getStackTrace(),
          ExceptionUtils.getFullStackTrace(throwable));
      try {
        AutoInvoiceRequest request = mapper.readValue(record.value(), AutoInvoiceRequest.class);
        estimateService.handleFailure(request, AutoInvoiceRequestStatus.PUBLISH_FAILED);
      } catch (Exception e) {
        log.error(
            "error occurred while resetting auto invoice request key: {}\nrecord: {}\n{}",
            record.key(),
            record.value(),
            ExceptionUtils.getFullStackTrace(e));
      }
    }

    @Override
    public void onSuccess(SendResult<String, String> result) {
      // The producer record key is used as the document id; when no request matches, only the
      // success log is written.
      AutoInvoiceRequest request =
          requestRepository.findById(result.getProducerRecord().key()).orElse(null);
      log.info(" successfully send record {}", record);
      if (request != null) {
        request.setStatus(AutoInvoiceRequestStatus.PUBLISHED_FOR_CONSUMPTION);
        requestRepository.save(request);
      }
    }
  }
}
