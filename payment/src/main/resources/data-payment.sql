-- Dortavik's bank account that pays the batches, and the account and method a new batch of each
-- expense type starts with (PaymentBatchService.createPaymentBatch); no route maintains them.
INSERT INTO bank_account_detail (account_identifier, entity_name, bank_name, account_number, ifsc_code, created_by, created_timestamp)
SELECT 'DTV-MAIN-01', 'Dortavik', 'Dortavik Bank', '000111222333', 'DTVB0000001', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM bank_account_detail WHERE account_identifier = 'DTV-MAIN-01');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'OFFICE_RENT', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'OFFICE_RENT');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'RESIDENTIAL_RENT', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'RESIDENTIAL_RENT');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'EQUIPMENT_RENT', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'EQUIPMENT_RENT');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'PARKING_RENT', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'PARKING_RENT');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'MAINTENANCE_RENT', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'MAINTENANCE_RENT');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'FUEL', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'FUEL');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'FAUJI', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'FAUJI');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'HOUSEKEEPING', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'HOUSEKEEPING');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'SECURITY', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'SECURITY');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'BP', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'BP');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'RP', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'RP');
INSERT INTO default_payment_detail (expense_type, account_identifier, payment_method, created_by, created_timestamp)
SELECT 'RLH_FEEDER', 'DTV-MAIN-01', 'NEFT', 'system', UNIX_TIMESTAMP() * 1000 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM default_payment_detail WHERE expense_type = 'RLH_FEEDER');
