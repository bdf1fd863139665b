/*
 * Turns approved invoices (Estimate), notes (Note) and advance payments (AdvanceEntity) into
 * estimate DTOs and publishes each one as a JSON message on the Kafka topic set by
 * estimate.payment.event.topic. Each public overload checks for APPROVED status and fills a new
 * DTO through one of the two buildDTO helpers. It then adds the fields specific to its type and
 * passes the DTO to publishEvent, which serializes it and sends the record built by prepareRecord.
 * The three public overloads are annotated @Async. The note and advance overloads and publishEvent
 * catch and log their failures, so no error reaches the caller.
 */
package com.dortavik.expense.invoicing.event.producer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.dto.AdvancePaymentEstimateDTO;
import com.dortavik.expense.invoicing.dto.BaseEstimateDTO;
import com.dortavik.expense.invoicing.dto.NoteEstimateDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.payment.AdvanceEntity;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class InvoicingEventProducer {

  private static final Logger log = LoggerFactory.getLogger(InvoicingEventProducer.class);

  @Autowired private KafkaTemplate kafkaTemplate;

  @Autowired private EstimateService estimateService;

  @Autowired private ICacheFactory cacheFactory;

  @Value("${estimate.payment.event.topic}")
  private String estimatePaymentEventTopic;

  @Autowired private ObjectMapper objectMapper;

  /**
   * Fills the shared fields on the DTO instance it is given and returns that same instance, so a
   * caller can pass a subclass and cast the result back. The approval date is the current time at
   * build, not a value read from the source entity.
   */
  private BaseEstimateDTO buildDTO(
      BaseEstimateDTO baseEstimateDTO,
      Long dueDate,
      String estimateNumber,
      ExpenseType expenseType,
      EstimateType estimateType,
      BigDecimal totalAmount,
      String vendorCode,
      String vendorName,
      String vendorAddressCode) {
    baseEstimateDTO.setDueDate(dueDate);
    baseEstimateDTO.setEstimateIdentifier(estimateNumber);
    baseEstimateDTO.setExpenseType(expenseType);
    baseEstimateDTO.setEstimateType(estimateType);
    baseEstimateDTO.setTotalAmount(totalAmount);
    baseEstimateDTO.setVendorCode(vendorCode);
    baseEstimateDTO.setVendorName(vendorName);
    baseEstimateDTO.setVendorAddressCode(vendorAddressCode);
    baseEstimateDTO.setApprovalDate(DateTime.now().getMillis());
    return baseEstimateDTO;
  }

  /**
   * Same as the other variant but sets neither expense type nor vendor address code; the
   * advance-payment path uses it and sets expense type itself afterwards.
   */
  private BaseEstimateDTO buildDTO(
      BaseEstimateDTO baseEstimateDTO,
      Long dueDate,
      String estimateNumber,
      EstimateType estimateType,
      BigDecimal totalAmount,
      String vendorCode,
      String vendorName) {
    baseEstimateDTO.setDueDate(dueDate);
    baseEstimateDTO.setEstimateIdentifier(estimateNumber);
    baseEstimateDTO.setEstimateType(estimateType);
    baseEstimateDTO.setTotalAmount(totalAmount);
    baseEstimateDTO.setVendorCode(vendorCode);
    baseEstimateDTO.setVendorName(vendorName);
    baseEstimateDTO.setApprovalDate(DateTime.now().getMillis());
    return baseEstimateDTO;
  }

  @Async
  public void sendEstimateEventToPayment(Estimate estimate) {
    // Non-approved estimates are ignored without logging, and unlike the other overloads there is
    // no try/catch, so an exception while building the DTO is not caught here.
    if (EstimateStatus.APPROVED.equals(estimate.getStatus()))
      publishEvent(
          buildDTO(
              new BaseEstimateDTO(),
              estimate.getDueDate(),
              estimate.getEstimateNumber(),
              estimate.getExpenseType(),
              EstimateType.INVOICE,
              estimate.getTotalAmount(),
              estimate.getVendorCode(),
              estimate.getVendorName(),
              estimate.getVendorAddressCode()));
  }

  @Async
  public void sendEstimateEventToPayment(Note note) {
    try {
      if (EstimateStatus.APPROVED.equals(note.getStatus())) {
        // The vendor address code comes from the parent invoice, looked up by the note's estimate
        // number. If the lookup throws, the catch below logs the note and no event is sent.
        Estimate estimate =
            estimateService.getByEstimateNumber(note.getEstimateNumber(), true);
        // The cast holds because buildDTO returns the NoteEstimateDTO passed in.
        NoteEstimateDTO baseEstimateDTO =
            (NoteEstimateDTO)
                buildDTO(
                    new NoteEstimateDTO(),
                    note.getDueDate(),
                    note.getNoteNumber(),
                    note.getExpenseType(),
                    EstimateType.NOTE,
                    note.getTotalAmount(),
                    note.getVendorCode(),
                    note.getVendorName(),
                    estimate.getVendorAddressCode());
        // The reference number links the note event to the invoice number it belongs to.
        baseEstimateDTO.setReferenceNumber(note.getEstimateNumber());
        baseEstimateDTO.setNoteType(note.getNoteType());
        publishEvent(baseEstimateDTO);
      }
    } catch (Exception exception) {
      // Only the note and invoice numbers are logged here, not the exception.
      log.error(
          "error while constructing note payload: {} with invoice {}",
          note.getNoteNumber(),
          note.getEstimateNumber());
    }
  }

  @Async
  public void sendEstimateEventToPayment(AdvanceEntity advanceEntity) {
    try {
      if (EstimateStatus.APPROVED.equals(advanceEntity.getStatus())) {
        // For advances, the payment date fills the due date and the entity identifier becomes the
        // estimate identifier, which is also the Kafka record key.
        AdvancePaymentEstimateDTO baseEstimateDTO =
            (AdvancePaymentEstimateDTO)
                buildDTO(
                    new AdvancePaymentEstimateDTO(),
                    advanceEntity.getPaymentDate(),
                    advanceEntity.getEntityIdentifier(),
                    advanceEntity.getType(),
                    advanceEntity.getAmount(),
                    advanceEntity.getVendorCode(),
                    advanceEntity.getVendorName());
        baseEstimateDTO.setExpenseComponent(advanceEntity.getExpenseComponent());
        // The expense type is resolved through the cache from the expense component, because this
        // buildDTO variant does not set it.
        baseEstimateDTO.setExpenseType(
            cacheFactory.getExpenseType(advanceEntity.getExpenseComponent()));
        baseEstimateDTO.setPaymentIdentifier(advanceEntity.getPaymentIdentifier());
        publishEvent(baseEstimateDTO);
      }
    } catch (Exception exception) {
      log.error("error while constructing advance payment payload: {} ", advanceEntity.getId());
      // Logs the full stack trace after the advance id, unlike the note path.
      log.error("{}", ExceptionUtils.getFullStackTrace(exception));
    }
  }

  /**
   * Only exceptions thrown while serializing or inside the send call are caught. The DTO's
   * estimate identifier is used as the record key.
   */
  private void publishEvent(BaseEstimateDTO baseEstimateDTO) {
    try {
      String payload = objectMapper.writeValueAsString(baseEstimateDTO);
      log.info("publishing event to kafka, payload: {}, topic: {}", payload, estimatePaymentEventTopic);
      kafkaTemplate.send(prepareRecord(payload, baseEstimateDTO.getEstimateIdentifier()));
    } catch (Exception exception) {
      log.error("error while publishing event to kafka, payload: {}, topic: {}", baseEstimateDTO, estimatePaymentEventTopic);
    }
  }

  private ProducerRecord<String, String> prepareRecord(String payload, String key) throws Exception {
    RecordHeaders headers = new RecordHeaders();
    // The same payload_type header value is sent for invoices, notes and advances. getBytes() with
    // no argument uses the platform default charset.
    headers.add(new RecordHeader("payload_type", "ESTIMATE_APPROVED".getBytes()));
    // Partition 0 is given explicitly, so the key does not choose the partition and every event
    // lands on the same partition in send order.
    return new ProducerRecord<>(estimatePaymentEventTopic, 0, key, payload, headers);
  }
}
