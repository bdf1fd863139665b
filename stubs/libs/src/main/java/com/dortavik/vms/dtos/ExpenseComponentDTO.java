// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import com.dortavik.vms.enums.ExpenseNature;
import com.dortavik.vms.enums.ExpenseType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ExpenseComponentDTO implements Serializable {

  private String name;
  private ExpenseType expenseType;
  private ExpenseNature expenseNature;
}
