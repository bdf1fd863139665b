// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SiteDTO {

  private String code;
  private String name;
  private String gstin;
  private AddressDTO billing;
  private List<SiteExpenseDTO> siteExpenseDTOs;
}
