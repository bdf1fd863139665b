/*
 * Defines a Mongo document in the email_log collection that records an email for an entity. It
 * stores which entity and code the email concerns, the notification service's SendEmailResponse,
 * and any error text.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import com.dortavik.notification.common.response.SendEmailResponse;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "email_log")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class EmailLog {
  @Id
  private String id;
  @Field(value = "entity")
  private String entity;
  @Field(value = "entity_code")
  private String entityCode;
  @Field(value = "email_response")
  private SendEmailResponse emailResponse;
  @Field(value = "error")
  private String error;
}
