// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class VendorDTO {

  private VendorBasicDetailsDTO vendorBasicDetails;
  private List<SiteDTO> sites;
  private List<PaymentDetailDTO> paymentDetailDTOS;
}
