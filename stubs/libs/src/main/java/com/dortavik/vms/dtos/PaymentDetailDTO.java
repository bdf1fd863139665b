// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import com.dortavik.vms.enums.AccountType;
import com.dortavik.vms.enums.PaymentMethod;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PaymentDetailDTO {

  private String paymentIdentifier;
  private PaymentMethod paymentMethod;
  private String accountName;
  private String accountNumber;
  private AccountType accountType;
  private String bankName;
  private String bankIFSC;
}
