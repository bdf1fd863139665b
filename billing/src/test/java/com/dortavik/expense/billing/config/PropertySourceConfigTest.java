/*
 * Checks that a properties file in the external directory overrides the packaged values. It writes
 * one into a temporary folder, points external.property.resource at it, builds the configurer and
 * reads back the merged local properties.
 */
package com.dortavik.expense.billing.config;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class PropertySourceConfigTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void externalPropertiesOverrideThePackagedOnes() throws Exception {
    Files.write(folder.newFile("billing.properties").toPath(),
        "datasource.username=operator\n".getBytes(StandardCharsets.UTF_8));
    // The trailing slash is needed because the configurer appends the file pattern directly to
    // this value.
    System.setProperty("external.property.resource", folder.getRoot() + "/");
    try {
      PropertySourcesPlaceholderConfigurer configurer = PropertySourceConfig.configurer();
      // Processing an empty bean factory is enough to load the locations and fill the applied
      // property sources.
      configurer.postProcessBeanFactory(new DefaultListableBeanFactory());
      assertEquals("operator", configurer.getAppliedPropertySources()
          .get(PropertySourcesPlaceholderConfigurer.LOCAL_PROPERTIES_PROPERTY_SOURCE_NAME)
          .getProperty("datasource.username"));
    } finally {
      // Cleared so later tests in the same JVM don't pick up the temporary folder.
      System.clearProperty("external.property.resource");
    }
  }
}
