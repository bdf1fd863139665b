/*
 * Provides a Tesseract OCR API bean for English after making sure its training data is on disk. If
 * basePath/eng.traineddata is missing, it creates the directory when needed and copies the
 * classpath copy from tessdata. It then initialises the engine against basePath. Every failure,
 * including the specific ones thrown inside, is logged with its stack trace and rethrown as a
 * generic ExpenseInvoicingException, which aborts context startup.
 */
package com.dortavik.expense.invoicing.config;

import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bytedeco.tesseract.TessBaseAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
public class TessConfig {

  private static final Logger log = LoggerFactory.getLogger(TessConfig.class);

  @Value("${tess.data.path}")
  private String basePath;


  @Bean
  public TessBaseAPI tessBaseAPI() {
    try {
      TessBaseAPI api = new TessBaseAPI();
      // basePath is joined with a slash, so /opt/tess gives /opt/tess/eng.traineddata.
      File file = new File(basePath + "/eng.traineddata");
      if (!file.exists()) {
        // Copy the bundled training data into the data directory
        File directory = new File(basePath);
        // An existing directory skips creation; mkdirs runs only when the path is not already a
        // directory, and false from it means creation failed.
        if (!directory.isDirectory() && !directory.mkdirs())
          throw new ExpenseInvoicingException(
              "Could not initialize tesseract, not allowed to create directory " + basePath);
        InputStream inputStream = new ClassPathResource("tessdata/eng.traineddata")
            .getInputStream();
        OutputStream outputStream = new FileOutputStream(file);
        IOUtils.copy(inputStream, outputStream);
        IOUtils.closeQuietly(outputStream);
        IOUtils.closeQuietly(inputStream);
      }
      // Init returns 0 on success; any other value means the eng data could not be loaded from
      // basePath.
      if (api.Init(basePath, "eng") != 0) {
        log.error("Could not initialize tesseract");
        throw new ExpenseInvoicingException("Could not initialize tesseract");
      }
      api.End();
      return api;
    } catch (Exception e) {
      log.error("Could not initialize tesseract {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Could not initialize tesseract");
    }
  }

}
