/*
 * Flat consignment view: note number, client and parties, origin and destination pin codes,
 * booking and delivery times as Long values, weights, volume, box count and basic freight; @Data
 * leaves only the empty constructor.
 */
package com.dortavik.expense.billing.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ConsignmentDetailsDTO {

  private String cnote;
  private String clientCode;
  private String consignor;
  private String consignee;
  private String fromPinCode;
  private String toPinCode;
  private Long bookingTimestamp;
  private Long deliveryTimestamp;
  private BigDecimal actualWeight;
  private BigDecimal chargedWeight;
  private BigDecimal volume;
  private Integer boxes;
  private BigDecimal basicFreight;
}
