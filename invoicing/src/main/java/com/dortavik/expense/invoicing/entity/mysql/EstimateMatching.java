/*
 * JPA entity for the estimate_matching table, holding invoice and upload details and a mismatch
 * flag, and owning a list of Matching rows. Lombok's builder and all-args constructor sit beside
 * the no-args constructor that JPA needs to instantiate rows. Unlike Estimate, it declares no
 * equals, hashCode or toString.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Getter
@Setter
@Entity
@Table(name = "estimate_matching")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EstimateMatching extends BaseAuditableEntity {

	@Column(name = "status", nullable = false)
	@Enumerated(EnumType.STRING)
	private EstimateMatchingStatus status;

	@Column(name = "invoice_number")
	private String invoiceNumber;

	@Column(name = "invoice_date")
	private Long invoiceDate;

	@Column(name = "hsn_code")
	private String hsnCode;

	@Column(name = "uploaded_by")
	private String uploadedBy;

	@Column(name = "upload_date")
	private Long uploadDate;

	@Column(name = "mismatch_flag")
	private Boolean mismatchFlag;

	@Column(name = "entity_identifier")
	private String entityIdentifier;

	@Column(name = "estimate_type")
	@Enumerated(EnumType.STRING)
	private EstimateType estimateType;

	/**
	 * Matching owns the foreign key through its estimateMatching field. Cascade ALL passes
	 * persist, merge and remove on to those children, and the Where clause leaves out rows whose
	 * is_active is not 1. Because loading is lazy, reading the list outside an open session fails.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "estimateMatching", cascade = CascadeType.ALL)
	@Where(clause = "is_active = 1")
	private List<Matching> matchingList;
}
