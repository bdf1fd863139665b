// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.config;

import org.springframework.context.annotation.Configuration;

/**
 * S3 client configuration. The stand-in S3 ({@code S3ServiceImpl}) keeps objects in a local folder
 * and needs no client, so nothing is defined here.
 */
@Configuration
public class AWSConfig {
}
