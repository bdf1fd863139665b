/*
 * Mongo document in expense_tax_mapping that holds, for each expense type, a list of sub-expense
 * entries, each carrying a display name, a tax percentage and an HSN code. Lombok generates
 * accessors and constructors, and only the nested type also gets a builder.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Document(collection = "expense_tax_mapping")
public class ExpenseTaxMapping {

  @Id
  private String id;

  @Field("expense_type")
  private ExpenseType expenseType;

  @Field("sub_expense_tax_mappings")
  private List<SubExpenseTaxMapping> subExpenseTaxMappings;

  @AllArgsConstructor
  @NoArgsConstructor
  @Getter
  @Setter
  @Builder
  public static class SubExpenseTaxMapping {

    @Field("sub_expense")
    private String subExpense;

    @Field("display_name")
    private String displayName;

    /**
     * Kept as text rather than a number, so callers must parse it before doing any arithmetic.
     */
    @Field("tax_percentage")
    private String taxPercentage;

    @Field("hsn_code")
    private String hsnCode;

  }

}
