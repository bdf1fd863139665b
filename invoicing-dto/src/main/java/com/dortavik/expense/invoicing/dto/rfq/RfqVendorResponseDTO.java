/*
 * Holds a flat record of one vendor within an rfq: identifiers, legal and tax ids, a postal
 * address with both state code and display name, a contact person, a hasResponded flag, and two
 * separate remarks fields. It can be built with Lombok's builder or with setters.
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
public class RfqVendorResponseDTO {

  private Long id;
  private String uuid;
  private String vendorCode;
  private String vendorName;
  private String legalName;
  private String gstin;
  private String pan;
  private String addressLine1;
  private String addressLine2;
  private String landmark;
  private String city;
  private String state;
  private String stateDisplayName;
  private String pincode;
  private Boolean hasResponded;
  private String name;
  private String email;
  private String contactNumber;
  private String rfqRemarks;
  private String remarks;
}
