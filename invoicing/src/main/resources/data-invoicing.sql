-- Permission a user needs to move an estimate (APINVOICE) or note (NOTE) on from, or reject it in,
-- each pending state (EstimateStateServiceImpl): ROLE_ESTIMATE_CHECKER_<checker>_<expense type>, as
-- RoleUtils names approval roles; added once per entity type, expense type and state.
INSERT INTO estimate_state_approval (entity_type, expense_type, from_state, required_permission)
SELECT e.entity_type, x.expense_type, s.from_state,
  CONCAT('ROLE_ESTIMATE_CHECKER_', s.checker, '_', x.expense_type)
FROM (SELECT 'APINVOICE' AS entity_type UNION ALL SELECT 'NOTE') e
CROSS JOIN (SELECT 'OFFICE_RENT' AS expense_type UNION ALL SELECT 'RESIDENTIAL_RENT'
  UNION ALL SELECT 'EQUIPMENT_RENT' UNION ALL SELECT 'PARKING_RENT' UNION ALL SELECT 'MAINTENANCE_RENT'
  UNION ALL SELECT 'FAUJI' UNION ALL SELECT 'HOUSEKEEPING' UNION ALL SELECT 'SECURITY'
  UNION ALL SELECT 'BP' UNION ALL SELECT 'RP' UNION ALL SELECT 'RLH_FEEDER' UNION ALL SELECT 'FUEL') x
CROSS JOIN (SELECT 'PENDING_OPS_APPROVAL' AS from_state, 'OPS' AS checker
  UNION ALL SELECT 'PENDING_EXPENSE_OWNER_APPROVAL', 'EXPENSE_OWNER'
  UNION ALL SELECT 'PENDING_FINANCE_APPROVAL', 'FINANCE'
  UNION ALL SELECT 'PENDING_VENDOR_APPROVAL', 'VENDOR'
  UNION ALL SELECT 'PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF', 'OPS_ON_VENDOR_BEHALF'
  UNION ALL SELECT 'PENDING_HARD_COPY_MATCHING', 'HARD_COPY_MATCHING'
  UNION ALL SELECT 'PENDING_FINAL_FINANCE_APPROVAL', 'FINAL_FINANCE') s
WHERE NOT EXISTS (SELECT 1 FROM estimate_state_approval a WHERE a.entity_type = e.entity_type
  AND a.expense_type = x.expense_type AND a.from_state = s.from_state);
