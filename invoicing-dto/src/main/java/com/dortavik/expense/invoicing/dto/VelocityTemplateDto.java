/*
 * Holds a coded template text with its version.
 */
package com.dortavik.expense.invoicing.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class VelocityTemplateDto {

  private String code;
  private String template;
  /**
   * The no-args constructor keeps this default; the all-args constructor sets the passed value.
   */
  private Long version = 1L;

}
