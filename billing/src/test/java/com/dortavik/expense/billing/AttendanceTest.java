/*
 * Runs one attendance scenario end to end against the billing service. It takes a week with no
 * fauji or security books and activates a contract of each kind for it. Attendance then goes in
 * through the CSV convert endpoints, the month API, a signed-sheet upload and a guards' register
 * import. Each result is checked through the book search in BookFixtures, so the assertions rely
 * on the contract, attendance and upload calls running in this order.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

public class AttendanceTest extends BookFixtures {

  @Test
  public void j07_attendanceCapturedUploadedAndDownloaded() throws IOException {
    // The week must have no fauji or security books, so the amounts asserted below come only from
    // this run's data.
    long from = freeWeek(ExpenseType.FAUJI, ExpenseType.SECURITY);
    LocalDate first = day(from);
    int monthDays = first.lengthOfMonth();
    // Both contracts last three days from the start. The guard rate is monthly, and 1000 times the
    // month's length works out to 1000 a day.
    activate("/trigger/fauji/contract", contract("C-FJ-000001", ExpenseType.FAUJI, from, 3));
    activate("/trigger/manpower/contract", manpowerContract("C-SC-000001", ExpenseType.SECURITY,
        from, 3, "GUARD", 1000L * monthDays));
    // Book codes are built the way the service keys them: they end in the start date's epoch day,
    // and the security code also carries the charge type.
    String fauji = "FJ|DELPC1|V-C00003|" + first.toEpochDay();
    String security = "SC|DELPC1|GUARD|V-C00003|" + first.toEpochDay();

    // a month's sheet converted to rows: the template's header, then a date and a count a line
    assertEquals("Date(dd-MM-yyyy),Attendance", decode(call(HttpMethod.POST,
        "/attendance/download/convert", null, null).path("response")));
    String date = first.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    JsonNode rows = call(HttpMethod.POST, "/attendance/upload/convert", null, form("sheet.csv",
        "Date(dd-MM-yyyy),Attendance\n" + date + ",10\n", "month", from)).path("response");
    assertEquals(from, rows.path("mothlyAttendance").path(0).path("date").asLong());
    // This calls exchange rather than call because the upload is expected to fail, and call
    // asserts a 2xx status.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.POST, "/attendance/upload/convert",
        null, form("sheet.csv", "Date(dd-MM-yyyy),Attendance\n" + date + ",ten\n", "month", from));
    // The non-numeric count is on the CSV's second line, after the header, and that is the line
    // the error names.
    assertEquals("Attendance/Cargo should be b/w 0 and 999999 and valid integer at line 2",
        read(refused.getBody()).path("errorMessage").asText());

    // captured for the fauji labour at Okhla, with the signed sheet: the day is billable
    postAttendance(ExpenseType.FAUJI, "DELPC1", null, from, 10);
    // The month comes back with one entry per calendar day, so the captured day is at index
    // dayOfMonth minus one.
    JsonNode month = call(HttpMethod.POST, "/attendance/get?expense-type=FAUJI", null, json(
        "{'vendorCode':'V-C00003','ouCode':'DELPC1','month':%d,'inputType':'ATTENDANCE'}", from))
        .path("response").path("monthlyAttendance");
    assertEquals(monthDays, month.size());
    assertAmount("10", month.path(first.getDayOfMonth() - 1).path("attendance"));
    // no expense type named: the fauji month
    assertEquals(month, call(HttpMethod.POST, "/attendance/get", null, json(
        "{'vendorCode':'V-C00003','ouCode':'DELPC1','month':%d,'inputType':'ATTENDANCE'}", from))
        .path("response").path("monthlyAttendance"));
    // The signed sheet covers the first three days. Once it is in, the fauji book for the first
    // day is ready for billing.
    call(HttpMethod.POST, "/attendance/upload/sheet", null, form("signed.csv", "signed by the OU head",
        "vendor-code", "V-C00003", "ou-code", "DELPC1", "from-date", from, "to-date", from + 2 * DAY));
    assertEquals("READY_FOR_BILLING", book(ExpenseType.FAUJI, fauji).path("status").asText());
    // Asking for a single day inside the uploaded span still returns a zip with the whole sheet.
    JsonNode zip = call(HttpMethod.POST, "/attendance/download/sheet", null, json("{'vendorCode':"
        + "'V-C00003','ouCode':'DELPC1','expenseType':'FAUJI','inputType':'ATTENDANCE','fromDate':%d,"
        + "'toDate':%d}", from + DAY, from + DAY)).path("response");
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.binaryValue()))) {
      ZipEntry entry = entries.getNextEntry();
      // The entry name is the uploaded from and to dates joined by a dash, followed directly by
      // the file name: dd-MM-yyyy-dd-MM-yyyysigned.csv.
      assertEquals(date + "-" + first.plusDays(2).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
          + "signed.csv", entry.getName());
      assertEquals("signed by the OU head",
          new String(StreamUtils.copyToByteArray(entries), StandardCharsets.UTF_8));
    }

    // the guards' register uploaded: three present on the first day, one on the second
    String register = register(first, false);
    // The time is half a day past the start, so it falls within the first day. The other fields
    // name the vendor, expense type, input type and charge type of the import.
    String additional = "V-C00003," + (from + DAY / 2) + ",SECURITY,ATTENDANCE,GUARD";
    JsonNode importLog = read(upload(ADMIN, "ATTENDANCE_UPLOADER", null, additional, "guards.csv",
        register).getBody()).path("response");
    assertEquals("SUCCESS", importLog.path("status").asText());
    // Three guards present on the first day at 1000 a day gives 3000.00.
    assertAmount("3000.00", book(ExpenseType.SECURITY, security).path("preTaxAmount"));
    assertAmount("1", book(ExpenseType.SECURITY, "SC|DELPC1|GUARD|V-C00003|" + (first.toEpochDay() + 1))
        .path("attendance"));
    // The stored import file comes back base64-encoded, and its decoded text must equal the
    // uploaded register exactly.
    assertEquals(register, decode(call(HttpMethod.GET, "/attendance/download/import-file?"
        + "expense-type=SECURITY&vendor=V-C00003&manpower-charge-type=GUARD&ou=DELPC1&time=" + from,
        null, null).path("response")));

    // Re-importing with the third guard's cells blank rejects that one row and leaves the first
    // day's amount at 3000.00.
    importLog = read(upload(ADMIN, "ATTENDANCE_UPLOADER", null, additional, "guards.csv",
        register(first, true)).getBody()).path("response");
    assertEquals(1, importLog.path("failedRows").asInt());
    assertAmount("3000.00", book(ExpenseType.SECURITY, security).path("preTaxAmount"));
  }

  /**
   * Builds a register whose header is ou, name and each day number of the month, followed by one
   * DELPC1 row per guard. Every guard is present on the start day, and the first guard is also
   * present on the next day. freeWeek starts fall on day 2, 9 or 16, so that next day always lies
   * in the same month. When blank is set, the third guard's cells are left empty instead of 0 or
   * 1.
   */
  private static String register(LocalDate first, boolean blank) {
    StringBuilder register = new StringBuilder("ou,name");
    for (int day = 1; day <= first.lengthOfMonth(); day++) {
      register.append(',').append(day);
    }
    for (String name : new String[] {"Ravi", "Amit", "Sunil"}) {
      register.append("\nDELPC1,").append(name);
      for (int day = 1; day <= first.lengthOfMonth(); day++) {
        boolean present = day == first.getDayOfMonth()
            || (name.equals("Ravi") && day == first.getDayOfMonth() + 1);
        register.append(',').append(blank && name.equals("Sunil") ? "" : present ? "1" : "0");
      }
    }
    // The trailing newline ends the last row, and the import-file download is compared against
    // this exact text.
    return register.append('\n').toString();
  }

  /**
   * Converts a base64 JSON text node, as returned by the convert and import-file downloads, into a
   * UTF-8 string.
   */
  private static String decode(JsonNode base64) {
    return new String(Base64.getDecoder().decode(base64.asText()), StandardCharsets.UTF_8);
  }

  /**
   * Puts the file in the part named "file" and reads the remaining arguments as name and value
   * pairs, turning each value into a string. An odd number of fields fails with an index out of
   * bounds.
   */
  private static MultiValueMap<String, Object> form(String fileName, String content, Object... fields) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("file", file(fileName, content));
    for (int i = 0; i < fields.length; i += 2) {
      form.add((String) fields[i], String.valueOf(fields[i + 1]));
    }
    return form;
  }
}
