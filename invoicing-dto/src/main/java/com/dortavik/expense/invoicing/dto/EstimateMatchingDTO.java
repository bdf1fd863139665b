/*
 * Carries an estimate's matching data: a list of fields keyed by MatchingKey, each pairing value
 * with vendorValue and a misMatch flag, plus invoice details and document metadata. Lombok
 * generates builders, accessors and constructors for both the outer and nested class.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.MatchingKey;

import java.util.List;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class EstimateMatchingDTO {

  List<EstimateFieldDTO> fields;

  String entityIdentifier;

  EstimateType estimateType;

  Long matchingId;

  Boolean isFlagged;

  Long invoiceDate;

  String invoiceNumber;

  String hsnCode;

  List<DocumentMetaDataDTO> documentMetaDataDTOS;

  @Getter
  @Setter
  @Builder
  @ToString
  @AllArgsConstructor
  @NoArgsConstructor
  @FieldDefaults(level = AccessLevel.PRIVATE)
  public static class EstimateFieldDTO {

    MatchingKey key;

    String value;

    String vendorValue;

    /**
     * Boxed, so it stays null when never set, which is distinct from false.
     */
    Boolean misMatch;
  }
}
