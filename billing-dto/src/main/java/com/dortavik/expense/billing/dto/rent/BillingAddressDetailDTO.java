/*
 * Holds the vendor and company state codes, vendor address code, book code and vendor code, each
 * required and mostly format-checked.
 */
package com.dortavik.expense.billing.dto.rent;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BillingAddressDetailDTO {

  /**
   * Requires exactly "IN-" plus two uppercase letters: "IN-KA" passes, "IN-ka" or "IN-KAR" fail.
   */
  @Pattern(regexp = "^IN-[A-Z]{2}$", message = "Invalid format")
  @NotNull
  private String vendorStateCode;
  @Pattern(regexp = "^IN-[A-Z]{2}$", message = "Invalid format")
  @NotNull
  private String dortavikStateCode;
  @NotNull
  private String vendorAddressCode;
  @Pattern(regexp = ".*", message = "Invalid format")
  @NotNull
  private String bookCode;
  @Pattern(regexp = "V-[A-Z][0-9]{5}", message = "Invalid format")
  @NotNull
  private String vendorCode;

}
