// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.config;

import org.springframework.context.annotation.Configuration;

/**
 * Configuration of the library's common services. They are all components found by the services'
 * scan of {@code com.dortavik.finance}, so nothing more is defined here.
 */
@Configuration
public class FinanceCommonsServiceConfig {
}
