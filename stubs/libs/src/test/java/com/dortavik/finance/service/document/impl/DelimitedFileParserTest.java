package com.dortavik.finance.service.document.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DelimitedFileParserTest {

  private static DelimitedFileParser.RowIterator parse(String content) throws Exception {
    return new DelimitedFileParser(
        new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), ',').parse();
  }

  @Test
  public void headerNamesColumnsQuotedFieldsKeepDelimitersAndBlankLinesAreSkipped()
      throws Exception {
    DelimitedFileParser.RowIterator rows = parse(
        "Document Number,TDS Amount,Vendor Name\r\n"
            + "INV-1,12.50,\"Acme, Ltd\"\r\n"
            + "\r\n"
            + "INV-2,7,\"Say \"\"hi\"\"\nthere\"\r\n"
            + "INV-3\r\n");

    Row first = rows.next();
    assertEquals("INV-1", first.getColumnValue("Document Number"));
    assertEquals("INV-1", first.getColumnValue("documentnumber"));
    assertEquals("12.50", first.getColumnValue("TDS AMOUNT"));
    assertEquals("Acme, Ltd", first.getColumnValue("vendor name"));
    assertEquals("12.50", first.getColumnValue(1));
    assertEquals(2, first.getLineNo());

    Row second = rows.next();
    assertEquals("Say \"hi\"\nthere", second.getColumnValue(2));
    assertEquals(4, second.getLineNo());

    Row third = rows.next();
    assertEquals("INV-3", third.getColumnValue(0));
    assertEquals("", third.getColumnValue("TDS Amount"));
    assertNull(third.getColumnValue("No Such Column"));
    assertEquals(6, third.getLineNo());
    assertFalse(rows.hasNext());
  }
}
