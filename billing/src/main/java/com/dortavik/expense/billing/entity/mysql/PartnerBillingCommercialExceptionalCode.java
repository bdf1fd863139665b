/*
 * Maps one row of partner_billing_exceptional_code: a code string tied to a
 * PartnerBillingCommercial through partner_billing_commercial_id. This side owns that join column,
 * so the parent link must be set here for the row to belong to its commercial. The parent's
 * cascade then saves it together with the parent.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "partner_billing_exceptional_code")
public class PartnerBillingCommercialExceptionalCode extends BaseAuditableEntity {

	/**
	 * toString prints this link through CommonUtils.getEntityIdOrNull rather than the parent's
	 * toString, which itself lists these codes.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "partner_billing_commercial_id")
	private PartnerBillingCommercial partnerBillingCommercial;

	@Column(name = "code")
	private String code;

	@Override
	public String toString() {
		return "PartnerBillingCommercialExceptionalCode{"
			+ "partnerBillingCommercialId=" + CommonUtils.getEntityIdOrNull(partnerBillingCommercial)
			+ ", code='" + code + '\''
			+ ", createdBy='" + createdBy + '\''
			+ ", lastUpdatedBy='" + lastUpdatedBy + '\''
			+ '}';
	}
}
