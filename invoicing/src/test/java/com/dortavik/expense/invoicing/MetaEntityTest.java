/*
 * Exercises the generic entity store. Three entities are defined, and expense rows are fed in both
 * by a Kafka event and by a bulk post. The expense entity validates each row: it stores good ones,
 * reports bad ones as not consumed, and lets its rows be filtered and their status queried. An
 * accumulator with no fixed delay is expected to sum amounts into per-location daily totals
 * without further calls. A second accumulator with a fixed delay fills its own target after
 * scheduleAccumulators is run. All codes come from newCode, so each run starts with empty
 * entities.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.invoicing.schedule.AccumulationInitializeTask;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.core.KafkaTemplate;

public class MetaEntityTest extends InvoicingTestBase {

  @Autowired
  private AccumulationInitializeTask accumulationInitializeTask;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  @Value("${expense.billing.event.topic}")
  private String topic;

  @Test
  public void rowsAreStoredFilteredAndAccumulated() throws Exception {
    String expenses = newCode("EXPENSE");
    String totals = newCode("TOTAL");
    String scheduledTotals = newCode("SCHEDULED");
    // A fourth hierarchical column, duration, added to both total entities but not to the expense
    // entity.
    String duration = "'fieldCode':'duration','columnIndex':4,'isHierarchical':true";
    call(HttpMethod.POST, "/meta/entity",
        entity(expenses, "amount", "'fieldCode':'note','isHierarchical':false"));
    call(HttpMethod.POST, "/meta/entity", entity(totals, "total", duration));
    call(HttpMethod.POST, "/meta/entity", entity(scheduledTotals, "total", duration));
    call(HttpMethod.POST, "/meta/entity-accumulator", accumulator(expenses, totals, "null"));

    long now = System.currentTimeMillis();
    // The record key is the entity code, and the payload_type header names the event type; the
    // send is not awaited, because the poll below waits for the stored row.
    ProducerRecord<String, String> event = new ProducerRecord<>(topic, expenses,
        row(expenses, "r4", now, "DELPC1", "50.5", ""));
    event.headers().add(new RecordHeader("payload_type",
        "NON_CONTRACTED_EXPENSE_EVENT".getBytes(StandardCharsets.UTF_8)));
    kafkaTemplate.send(event);

    await("the Kafka row", () -> call(HttpMethod.GET, "/meta/entity-row?entity-code=" + expenses
        + "&entity-row-code=r4", null).path("response").path("fieldValues").path("amount")
        .asText().equals("50.5"));
    // Posted as one array; results are read by position, so index 0 is r1 and index 2 is r3.
    JsonNode consumed = call(HttpMethod.POST, "/meta/entity-row", json("[%s,%s,%s]",
        row(expenses, "r1", now, "DELPC1", "100", ",'note':'first'"),
        row(expenses, "r2", now, "BOMPC1", "20", ""),
        row(expenses, "r3", now, "DELPC1", "lots", ""))).path("response");
    assertTrue(consumed.path(0).path("consumed").asBoolean());
    // r3's amount "lots" is not a decimal, so the row is refused with an error naming the field.
    assertFalse(consumed.path(2).path("consumed").asBoolean());
    assertTrue(consumed.path(2).path("errorMessage").asText().contains("amount"));
    assertEquals("first", call(HttpMethod.GET, "/meta/entity-row?entity-code=" + expenses
        + "&entity-row-code=r1", null).path("response").path("fieldValues").path("note").asText());
    // DELPC1 matches r4 and r1; r3 was refused and r2 is in BOMPC1, so two rows.
    assertEquals(2, call(HttpMethod.POST, "/meta/entity-row/filters?entity-code=" + expenses,
        "{\"location\":[\"DELPC1\"]}").path("totalElements").asInt());
    JsonNode status = call(HttpMethod.POST, "/meta/entity-row/status?entity-code=" + expenses,
        "[\"r1\",\"r3\"]").path("response");
    assertTrue(status.path(0).path("consumed").asBoolean());
    assertFalse(status.path(1).path("consumed").asBoolean());

    // Total row codes end in location, -DAY- and the day's epoch id, matching the suffix total
    // appends to the entity code.
    String day = "-DAY-" + DurationUtils.getDurationLocalEpochId(Duration.DAY, now);
    // Worked: DELPC1 sums r1 and r4, 100 + 50.5 = 150.5; BOMPC1 has only r2's 20, and the refused
    // r3 adds nothing.
    await("the accumulated Delhi total", () -> "150.5".equals(total(totals, "DELPC1" + day)));
    assertEquals("20", total(totals, "BOMPC1" + day));

    call(HttpMethod.POST, "/meta/entity-accumulator",
        accumulator(expenses, scheduledTotals, "3600000"));
    // Runs the scheduling step directly, so the fixed-delay accumulator is set up within the test.
    accumulationInitializeTask.scheduleAccumulators();
    await("the scheduled Delhi total",
        () -> "150.5".equals(total(scheduledTotals, "DELPC1" + day)));
  }

  private String total(String entity, String key) {
    // Reads the target row whose code is the entity code, a dash and the key, and returns its
    // total field as text.
    return call(HttpMethod.GET, "/meta/entity-row?entity-code=" + entity + "&entity-row-code="
        + entity + "-" + key, null).path("response").path("fieldValues").path("total").asText();
  }

  /**
   * Entity with date, location and a decimal field named by amountField in columns 1 to 3, plus
   * one extra field; extraField is converted by its own json call because the outer json leaves
   * arguments unchanged.
   */
  private static String entity(String code, String amountField, String extraField) {
    return json("{'entityCode':'%s','dateFieldCode':'date','fields':["
        + "{'fieldCode':'date','fieldType':'TIMESTAMP_IN_MILLIS','columnIndex':1,'isHierarchical':true},"
        + "{'fieldCode':'location','fieldType':'SHORT_TEXT','columnIndex':2,'isHierarchical':true},"
        + "{'fieldCode':'%s','fieldType':'DECIMAL','columnIndex':3,'isHierarchical':true},{%s}]}",
        code, amountField, json(extraField));
  }

  /**
   * more is either empty or a fragment starting with a comma, such as ,'note':'first', appended
   * inside fieldValues. The amount is sent as a string so a non-number can be tried.
   */
  private static String row(String entity, String code, long date, String location, String amount,
      String more) {
    return json("{'entityCode':'%s','entityRowCode':'%s','fieldValues':{'date':%d,"
        + "'location':'%s','amount':'%s'%s}}", entity, code, date, location, amount, json(more));
  }

  /**
   * Joins source to target on location by DAY: the target's total is the SUM of the source
   * amounts, and its location is ANY source location. fixedDelay is raw JSON, either null or a
   * number.
   */
  private String accumulator(String source, String target, String fixedDelay) {
    return json("{'code':'%s','fixedDelay':%s,'duration':['DAY'],'joinConstraintDTOs':[{"
        + "'constraintCode':'location','joinConstraintFields':[{'entityCode':'%s','fieldCode':'location'}]}],"
        + "'accumulatedFieldDTOS':[{'accumulatedFieldId':{'entityCode':'%s','fieldCode':'total'},"
        + "'parentAccumulatorDTO':{'accumulatorType':'SUM','accumulatorMappedFieldDTOS':[{"
        + "'mappedField':{'entityCode':'%s','fieldCode':'amount'}}]}},"
        + "{'accumulatedFieldId':{'entityCode':'%s','fieldCode':'location'},"
        + "'parentAccumulatorDTO':{'accumulatorType':'ANY','accumulatorMappedFieldDTOS':[{"
        + "'mappedField':{'entityCode':'%s','fieldCode':'location'}}]}}]}",
        newCode("ACC"), fixedDelay, source, target, source, target, source);
  }
}
