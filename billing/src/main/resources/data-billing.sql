-- Mail to the fuel-pump vendors of a paid fuel batch (FuelBatchDetailServiceImpl); Velocity body with
-- $header and $footer (lines) and $cells (table rows, the first one the column titles).
INSERT IGNORE INTO email_template (code, from_email, reply_to_email_list, subject, body, created_timestamp, updated_timestamp, is_active, record_version_number, created_by, last_updated_by)
VALUES ('FUEL_BILL_EMAIL_TEMPLATE', 'expense-billing@dortavik.example', NULL, 'Fuel bill payment details',
'<html><body>#foreach($line in $header)<p>$line</p>#end<table border="1" cellpadding="4" cellspacing="0">#set($th = true)#foreach($row in $cells)<tr>#foreach($cell in $row)#if($th)<th>$cell</th>#else<td>$cell</td>#end#end</tr>#set($th = false)#end</table>#foreach($line in $footer)<p>$line</p>#end</body></html>',
UNIX_TIMESTAMP() * 1000, UNIX_TIMESTAMP() * 1000, 1, 0, 'system', 'system');
