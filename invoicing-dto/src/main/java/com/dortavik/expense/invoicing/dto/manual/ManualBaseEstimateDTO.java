/*
 * Holds the header fields of a manually entered estimate; its constraints apply only when a Bean
 * Validation validator runs, and Lombok supplies accessors, equals/hashCode and toString.
 */
package com.dortavik.expense.invoicing.dto.manual;

import com.dortavik.compass.vendorcontractapi.dto.RemarkDTO;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.enums.EstimateType;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ManualBaseEstimateDTO {

  @NotBlank
  private String actualNumber;
  private String invoiceEstimateNumber;

  @NotNull
  private Long actualDate;

  private Long dueDate;

  @NotNull
  private EstimateType estimateType;

  /**
   * Pattern treats null as valid, so NotNull is needed to require a code; a value must be "V-",
   * one uppercase letter and five digits, e.g. V-K04217.
   */
  @NotNull
  @Pattern(regexp = "V-[A-Z][0-9]{5}")
  private String vendorCode;

  @NotBlank
  private String vendorAddressCode;

  private List<RemarkDTO> remarkDTOs;

  private List<DocumentMetaDataDTO> documentMetaDataDTOs;
}
