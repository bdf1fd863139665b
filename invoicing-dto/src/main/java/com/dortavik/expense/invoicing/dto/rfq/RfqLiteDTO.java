/*
 * Lombok bean summarising one request for quotation; @Data generates accessors, equals and
 * toString, while @Builder or either constructor creates instances.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RfqLiteDTO {

    private String code;

    private String user;

    private Long items;

    private String expenseComponent;

    private Long creationDate;

    private Long cutoffDate;

    private String email;

    private String contact;

    private Long total;

    private Long received;

    /**
     * Boxed Boolean, so it stays null unless set, unlike a primitive that would default to false.
     */
    private Boolean duplicateAllowed;
  }
