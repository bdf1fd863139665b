/*
 * JPA entity for a bank_account_detail row holding an account identifier, entity name, bank name,
 * account number and ifsc_code value, plus who created it and when.
 */
package com.dortavik.expense.payment.entity.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "bank_account_detail")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BankAccountDetail {

    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "account_identifier")
    private String accountIdentifier;

    @Column(name = "entity_name")
    private String entityName;

    @Column(name = "bank_name")
    private String bankName;

    @Column(name = "account_number")
    private String accountNumber;

    /**
     * The Java name is ifcsCode, which BankAccountDetail_ and criteria queries must use, while the
     * column is ifsc_code.
     */
    @Column(name = "ifsc_code")
    private String ifcsCode;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_timestamp")
    private Long createdTimestamp;

}
