/*
 * Extends the base estimate fields with a reference number and a note type.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.NoteType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteEstimateDTO extends BaseEstimateDTO {
  private String referenceNumber;
  private NoteType noteType;
}
