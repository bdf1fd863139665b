// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tax deducted at source on a site's payments for one expense.
 */
@Data
@NoArgsConstructor
public class TdsDTO {

  /** Share of the amount withheld, in percent. */
  private BigDecimal percentage;
}
