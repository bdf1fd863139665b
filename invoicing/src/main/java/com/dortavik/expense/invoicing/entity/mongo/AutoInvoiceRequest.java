/*
 * Mongo document in the auto_invoice_request collection describing one automatic invoicing request
 * for a vendor's expense type and component codes, with its status, timing, retry count and
 * billing-cycle settings. Lombok supplies accessors, equals/hashCode, a builder and both
 * constructors, and each @Field name maps a property to its snake_case document key.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import com.dortavik.expense.invoicing.enums.AutoInvoiceRequestStatus;
import com.dortavik.vms.enums.BillingCycle;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Data
@Builder
@Document(collection = "auto_invoice_request")
@AllArgsConstructor
@NoArgsConstructor
public class AutoInvoiceRequest {

  @Id
  private String                     id;

  @Field("expense_type")
  private ExpenseType                expenseType;

  @Field("vendor_code")
  private String                     vendorCode;

  @Field("component_codes")
  private List<String>               componentCodes;

  /**
   * Instances made with the builder start as CREATED unless the builder sets another status.
   */
  @Field("status")
  @Builder.Default
  private AutoInvoiceRequestStatus   status          = AutoInvoiceRequestStatus.CREATED;

  @Field("trigger_timestamp")
  private Long                       triggerTimestamp;

  /**
   * The builder fills this with the current epoch milliseconds when the object is built, not when
   * it is saved, so a request built now and saved later keeps the earlier instant.
   */
  @Field("created_at")
  @Builder.Default
  private Long                       createdAt       = DateTime.now().getMillis();

  @Field("processed_at")
  private Long                       processedAt;

  @Field("retry_count")
  private Integer                    retryCount;

  @Field("period_segregation")
  private Boolean                    periodSegregation;

  @Field("billing_cycle")
  private BillingCycle               billingCycle;

  @Field("billing_cycle_day")
  private Integer                    billingCycleDay;

  @Field("relative_trigger_cycle")
  private Integer                    relativeTriggerCycle;

  /**
   * The builder default is TRUE, and because the field is a boxed Boolean, Lombok names its
   * accessors getIsActive and setIsActive.
   */
  @Field("is_active")
  @Builder.Default
  private Boolean                    isActive        = Boolean.TRUE;
}
