/*
 * Maps one fuel_bill_detail row, a single fuel bill with its pump, vehicle, quantity, rate,
 * amounts, status and audit data, as a JPA entity. Lombok generates its builder, accessors and
 * constructors. Batch and billing term are many-to-one and lazy, while the one-to-one payment
 * detail is eager and cascaded, so saving or deleting a bill also saves or deletes it.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;

import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "fuel_bill_detail")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FuelBillDetail extends BaseAuditableEntity {

  /**
   * The field is named code but is persisted in the bill_id column, so metamodel and criteria
   * queries use code while native SQL uses bill_id.
   */
  @Column(name = "bill_id")
  private String code;

  @Column(name = "site_code")
  private String siteCode;

  @Column(name = "fuel_node_tracking_id")
  private Long fuelNodeTrackingId;

  @Column(name = "bill_image_url")
  private String billImageUrl;

  @Column(name = "pump_code")
  private String pumpCode;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "bill_number")
  private String billNumber;

  @Column(name = "note_type")
  private String noteType;

  @Column(name = "fuel_rate")
  private BigDecimal fuelRate;

  @Column(name = "fueling_timestamp")
  private Long fuelingTimestamp;

  @Column(name = "fueling_qty")
  private BigDecimal fuelingQuantity;

  @Column(name = "fueling_amount")
  private BigDecimal fuelingAmount;

  @Column(name = "discounted_amount")
  private BigDecimal discountedAmount;

  /**
   * Stored as the constant's name, so renaming a FuelBillStatus constant leaves existing rows with
   * a value that no longer maps.
   */
  @Column(name = "bill_status")
  @Enumerated(EnumType.STRING)
  private FuelBillStatus billStatus;

  @Column(name = "system_approved")
  private Boolean isSystemApproved;

  @Column(name = "bill_comment")
  private String billComment;

  @Column(name = "bill_reason")
  private String billReason;

  @Column(name = "bill_upload_timestamp")
  private Long billUploadTimestamp;

  @Column(name = "status_updated_by")
  private String statusUpdatedBy;

  @Column(name = "status_change_timestamp")
  private Long statusChangeTimestamp;

  /**
   * Lazy: reading the batch outside an open persistence context cannot load it.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "batch_detail_id")
  private FuelBatchDetail fuelBatchDetail;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fuel_billing_term_id")
  private FuelBillingTerm fuelBillingTerm;

  /**
   * Inverse side: FuelPaymentDetail's fuelBillDetail field owns the foreign key, so setting only
   * this side does not link the rows.
   */
  @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "fuelBillDetail")
  private FuelPaymentDetail fuelPaymentDetail;

  /**
   * Decides from the argument, not from this instance, and ignores billStatus: it returns true
   * only when the argument's payment status is in Constants.editableFuelBillStatuses. The argument
   * and its payment detail must be non-null, or a NullPointerException is thrown.
   */
  public Boolean checkUpdatable(FuelBillDetail fuelBillDetail) {
    BookStatus status = fuelBillDetail.getFuelPaymentDetail().getPaymentStatus();
    return Constants.editableFuelBillStatuses.contains(status);
  }

  /**
   * The lazy batch and billing term appear only as ids via CommonUtils.getEntityIdOrNull, while
   * the payment detail is printed in full through its own toString.
   */
  @Override
  public String toString() {
    return "FuelBillDetail{" +
      "code='" + code + '\'' +
      ", siteCode='" + siteCode + '\'' +
      ", fuelNodeTrackingId=" + fuelNodeTrackingId +
      ", billImageUrl='" + billImageUrl + '\'' +
      ", pumpCode='" + pumpCode + '\'' +
      ", vehicleNumber='" + vehicleNumber + '\'' +
      ", billNumber='" + billNumber + '\'' +
      ", noteType='" + noteType + '\'' +
      ", fuelRate=" + fuelRate +
      ", fuelingTimestamp=" + fuelingTimestamp +
      ", fuelingQuantity=" + fuelingQuantity +
      ", fuelingAmount=" + fuelingAmount +
      ", discountedAmount=" + discountedAmount +
      ", billStatus=" + billStatus +
      ", isSystemApproved=" + isSystemApproved +
      ", billComment='" + billComment + '\'' +
      ", billReason='" + billReason + '\'' +
      ", billUploadTimestamp=" + billUploadTimestamp +
      ", statusUpdatedBy='" + statusUpdatedBy + '\'' +
      ", statusChangeTimestamp=" + statusChangeTimestamp +
      ", fuelBatchDetailId=" + CommonUtils.getEntityIdOrNull(fuelBatchDetail) +
      ", fuelBillingTermId=" + CommonUtils.getEntityIdOrNull(fuelBillingTerm) +
      ", fuelPaymentDetail=" + fuelPaymentDetail +
      ", createdBy='" + createdBy + '\'' +
      ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
      '}';
  }
}
