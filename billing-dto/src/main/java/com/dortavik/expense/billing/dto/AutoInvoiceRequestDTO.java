/*
 * Carries a list of id-and-code pairs; Lombok supplies accessors, equals, hashCode, toString and
 * an empty constructor.
 */
package com.dortavik.expense.billing.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AutoInvoiceRequestDTO {

  private List<IdCodePair> pairs;

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class IdCodePair {

    private Long id;
    private String code;
  }
}
