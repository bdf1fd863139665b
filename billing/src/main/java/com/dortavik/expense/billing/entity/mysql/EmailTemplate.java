/*
 * Maps an email_template row, holding a unique code, a sender address, reply-to addresses, a
 * subject and a body.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.entity.mysql.converter.StringListConverter;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "email_template")
@Getter
@Setter
@NoArgsConstructor
public class EmailTemplate extends BaseAuditableEntity {

  @Column(name = "code", nullable = false, unique = true)
  private String code;

  @Column(name = "from_email")
  private String fromEmail;

  /**
   * StringListConverter turns the list into one column value and back again, so every reply-to
   * address shares a single string column.
   */
  @Column(name = "reply_to_email_list")
  @Convert(converter = StringListConverter.class)
  private List<String> replyToEmailList;

  @Column(name = "subject")
  private String subject;

  @Lob
  @Column(name = "body")
  private String body;
}
