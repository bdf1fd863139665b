/*
 * Pairs a component code with an amount, a note type and a change-component label.
 */
package com.dortavik.expense.invoicing.dto.notes;

import com.dortavik.expense.invoicing.enums.NoteType;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class NoteSubComponentDTO {

  private String componentCode;
  private BigDecimal amount;
  private NoteType noteType;
  private String changeComponent;

}
