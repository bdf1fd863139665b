package com.dortavik.expense.invoicing.config;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class PropertySourceConfig {

  private static final Logger log = LoggerFactory.getLogger(PropertySourceConfig.class);

  @Bean
  static PropertySourcesPlaceholderConfigurer configurer() throws IOException {
    PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();

    PathMatchingResourcePatternResolver resolver =
        new PathMatchingResourcePatternResolver();
    String profile = System.getProperty("spring.profiles.active");
    profile = null == profile ? "local" : profile;

    // Resources in the package
    Resource[] projectResources = resolver.getResources(
        String.format("classpath*:%s/*.properties", profile));

    // If there are external configuration files, use them
    List<Resource> externalizedResourcesList = new ArrayList<>();
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    String externalPropResourceDir = runtimeMxBean.getSystemProperties()
        .get("external.property.resource");
    Resource[] externalResources = resolver.getResources(String
        .format("file:%s*.properties", externalPropResourceDir));
    // Packaged files go first and external ones second; later locations override earlier ones, so
    // external keys win on a clash.
    externalizedResourcesList.addAll(Arrays.asList(projectResources));
    externalizedResourcesList.addAll(Arrays.asList(externalResources));

    // Set the spring locations
    Resource[] allResources = externalizedResourcesList.toArray(new Resource[]{});
    configurer.setLocations(allResources);
    // Makes this configurer run before other ordered bean factory post-processors.
    configurer.setOrder(Ordered.HIGHEST_PRECEDENCE);
    return configurer;
  }

}
