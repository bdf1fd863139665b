package com.dortavik.finance.service.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;

import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.repository.mongo.ImportTemplateRepository;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.s3.impl.S3ServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockMultipartFile;

public class ImportJobServiceTest {

  @Rule
  public TemporaryFolder s3Root = new TemporaryFolder();

  @Test
  public void failingRowGoesToErrorLogAndTheNextRowsAreStillHandled() {
    List<String> handled = new ArrayList<>();
    List<ImportLog> postProcessed = new ArrayList<>();
    ImportHandler handler = new ImportHandler() {
      @Override
      public void preProcess(DelimitedFileParser.RowIterator rowIterator,
          ErrorLogWriter errorLogWriter, String additionalParam) {
      }

      @Override
      public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
        if (row.getColumnValue("TDS Amount").isEmpty()) {
          throw new IllegalArgumentException("Missing Required Field tdsamount");
        }
        handled.add(row.getColumnValue("documentnumber"));
      }

      @Override
      public void postProcess(ImportLog importLog) {
        postProcessed.add(importLog);
      }
    };
    ImportHandlerRegistry registry = new ImportHandlerRegistry();
    registry.registerHandler(ImportType.EXPENSE_PAYMENT_TDS, handler);
    S3ServiceImpl s3 = new S3ServiceImpl(s3Root.getRoot().getPath());
    ImportJobService service = new ImportJobService(registry,
        mock(ImportTemplateRepository.class), s3, mock(MongoTemplate.class), new ObjectMapper(),
        "bucket");

    ImportLog importLog = service.executeImport(new MockMultipartFile("file", "tds.csv",
            "text/csv", ("Document Number,TDS Amount\nINV-1,10\nINV-2,\nINV-3,30\n")
            .getBytes(StandardCharsets.UTF_8)),
        ImportType.EXPENSE_PAYMENT_TDS, null);

    assertEquals(2, handled.size());
    assertEquals("INV-3", handled.get(1));
    assertEquals(ImportStatus.PARTIAL_SUCCESS, importLog.getStatus());
    assertEquals(Integer.valueOf(3), importLog.getTotalRows());
    assertEquals(Integer.valueOf(2), importLog.getSuccessRows());
    assertEquals(Integer.valueOf(1), importLog.getFailedRows());
    assertEquals(1, postProcessed.size());
    assertNotNull(postProcessed.get(0).getImportedFileS3Key());
    assertEquals("Line No,Error\n3,Missing Required Field tdsamount\n",
        new String(service.getImportLogFile(importLog.getErrorLogS3Key()).getBody(),
            StandardCharsets.UTF_8));
    assertEquals("Document Number,TDS Amount\nINV-1,10\nINV-2,\nINV-3,30\n",
        new String(service.getImportLogFile(importLog.getImportedFileS3Key()).getBody(),
            StandardCharsets.UTF_8));
  }
}
