// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.imports;

import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The handler of each import type, registered by the handlers themselves when they start.
 */
@Component
public class ImportHandlerRegistry {

  private final Map<ImportType, ImportHandler> handlers = new ConcurrentHashMap<>();

  public void registerHandler(ImportType importType, ImportHandler importHandler) {
    handlers.put(importType, importHandler);
  }

  ImportHandler getHandler(ImportType importType) {
    return handlers.get(importType);
  }
}
