/*
 * Maps one document of the provision_estimate_log MongoDB collection, holding a book code, an
 * expense type and an amount. Lombok supplies the accessors, a builder and both constructors.
 */
package com.dortavik.expense.billing.entity.mongo;

import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "provision_estimate_log")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProvisionEstimateLog {

  @Id
  private String id;

  @Field("book_code")
  private String bookCode;

  @Field("expense_type")
  private ExpenseType expenseType;

  /**
   * BigDecimal keeps the amount exact, where a double would round it.
   */
  @Field("amount")
  private BigDecimal amount;
}
