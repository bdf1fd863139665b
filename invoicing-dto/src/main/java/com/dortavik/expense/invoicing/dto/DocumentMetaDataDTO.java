/*
 * Lombok data and builder class holding a stored document's file name, hash, owning entity type
 * and identifier, subtype, flag, creation time and user.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.DocumentFlag;
import com.dortavik.expense.invoicing.enums.DocumentSubType;
import com.dortavik.finance.constants.EntityType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentMetaDataDTO {

  private Long id;
  private String originalFileName;
  private String fileHash;
  private EntityType entityType;
  private String entityIdentifier;
  private DocumentSubType subType;
  private DocumentFlag flag;
  private Long createdAt;
  private String username;
  /**
   * A primitive boolean, so it defaults to false and is never null.
   */
  private boolean delete;
}
