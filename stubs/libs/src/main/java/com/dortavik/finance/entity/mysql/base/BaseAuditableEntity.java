// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.entity.mysql.base;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Base of the library's audited database entities. No entity of the services extends it.
 */
@Getter
@Setter
public abstract class BaseAuditableEntity {

  private Long id;

  private DateTime updatedTimestamp;
}
