// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ImportTemplateRepository extends MongoRepository<ImportTemplate, String> {

  ImportTemplate findByType(ImportType type);
}
