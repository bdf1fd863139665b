/*
 * JPA static metamodel for DocumentMetaData, exposing each mapped field as a typed
 * SingularAttribute for Criteria queries, such as filtering on isDeleted or fileHash.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.DocumentFlag;
import com.dortavik.expense.invoicing.enums.DocumentSubType;
import com.dortavik.finance.constants.EntityType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentMetaData.class)
public abstract class DocumentMetaData_ extends BaseAuditableEntity_ {

	/**
	 * Attribute names follow the entity's Java fields, not its column names, so flag maps to
	 * document_flag and isDeleted to is_document_deleted. The provider assigns these fields at
	 * startup.
	 */
	public static volatile SingularAttribute<DocumentMetaData, String> originalFileName;
	public static volatile SingularAttribute<DocumentMetaData, DocumentFlag> flag;
	public static volatile SingularAttribute<DocumentMetaData, Boolean> isDeleted;
	public static volatile SingularAttribute<DocumentMetaData, EntityType> entityType;
	public static volatile SingularAttribute<DocumentMetaData, String> shaHash;
	public static volatile SingularAttribute<DocumentMetaData, String> fileHash;
	public static volatile SingularAttribute<DocumentMetaData, DocumentSubType> subType;
	public static volatile SingularAttribute<DocumentMetaData, String> entityIdentifier;

}
