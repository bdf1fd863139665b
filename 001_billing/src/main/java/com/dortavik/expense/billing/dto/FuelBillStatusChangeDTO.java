package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.BookStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FuelBillStatusChangeDTO {

  private String billCode;
  private BookStatus toStatus;
  private String rejectionReason;
}
