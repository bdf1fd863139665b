/*
 * Exercises the trigger endpoints. It creates and deletes paths under the temporary folder while a
 * path in the target directory is refused, and turns a timestamp into day and month ids. It also
 * posts an estimate change log that then shows up as a suggested note. The rent book and estimate
 * come from EstimateFixtures helpers, and the book's rentDate is read back from the billing
 * search.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.http.HttpMethod;

public class TriggerHooksTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void hooksTouchFilesComputePeriodIdsAndTakeAChangeLog() throws Exception {
    File directory = new File(folder.getRoot(), "a/b");
    File file = new File(directory, "marker");
    // isFile=false creates the directory, including its missing parent a, before the file is
    // touched inside it.
    call(HttpMethod.GET, "/trigger/touch?isFile=false&path=" + directory, null);
    call(HttpMethod.GET, "/trigger/touch?isFile=true&path=" + file, null);
    assertTrue(file.isFile());
    call(HttpMethod.DELETE, "/trigger/touch?path=" + file, null);
    assertFalse(file.exists());
    assertTrue(directory.isDirectory());

    File outside = new File("target", "marker-" + RUN).getAbsoluteFile();
    assertEquals(400, exchange(ADMIN, HttpMethod.GET, "/trigger/touch?isFile=true&path=" + outside,
        null).getStatusCodeValue());
    assertFalse(outside.exists());
    // The test makes this file itself so the refused DELETE is checked against a path that exists,
    // and removes it afterwards.
    assertTrue(outside.createNewFile());
    assertEquals(400, exchange(ADMIN, HttpMethod.DELETE, "/trigger/touch?path=" + outside, null)
        .getStatusCodeValue());
    assertTrue(outside.delete());

    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 1);
    String book = books.get(0);
    // Searches from epoch 0 to now for just this book code to read its rentDate.
    long rentDate = billing(HttpMethod.POST, "/expense-billing/search?page=1&size=1", RENT,
        json("{'createdFrom':0,'createdTo':%d,'expenseBookCodes':['%s']}",
            System.currentTimeMillis(), book)).path("content").path(0).path("rentDate").asLong();
    // billing's rent book code ends with the day id of its date
    assertEquals(book.substring(book.lastIndexOf('|') + 1), call(HttpMethod.GET,
        "/trigger/duration-id?duration=DAY&timestamp=" + rentDate, null).path("response").asText());
    // January 2025 is the 660th month since January 1970
    assertEquals(660, call(HttpMethod.GET, "/trigger/duration-id?duration=MONTH&timestamp=" + rentDate,
        null).path("response").asInt());

    String number = createEstimate(RENT, books).path("estimateNumber").asText();
    // A change of 250.50 on the first rent book, not auto-approved, after the estimate holding it
    // was created.
    call(HttpMethod.POST, "/trigger/estimate-change-logs", json("{'changeLogId':%d,'bookCode':'%s',"
        + "'expenseType':'%s','changeAmount':250.50,'isAutoApproved':false}",
        System.currentTimeMillis(), book, RENT));
    JsonNode suggested = call(HttpMethod.GET, "/note/suggested/" + number, RENT, null)
        .path("response");
    assertEquals(1, suggested.size());
    assertAmount("250.50", suggested.path(0).path("differenceAmount"));
    // The positive change amount comes back as one CREDIT note of the same 250.50.
    assertEquals("CREDIT", suggested.path(0).path("noteType").asText());
  }
}
