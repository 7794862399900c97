-- Seed data of the office stand-in (stubs/server): a small service company, client 100.
-- ${ftpPort} and ${http} are replaced with the stand-in's own addresses when it starts.
-- Columns left out hold ''. Dates are relative to the day the stand-in starts.

-- Logins: two technicians and a driver who only uses fleet tracking.
INSERT INTO technician VALUES ('TECH1', 'pass1', 'n'), ('TECH2', 'pass2', 'n'), ('DRIVER1', 'drive1', 'y');
INSERT INTO tech_info_list VALUES
 ('301', 'Ann Baker', 'AB', 'REG', 'HOURLY', 'TRUCK1', 'TECH1', 'OT', 'DT', 'HOURLYOT', 'HOURLYDT', 'y', 'OH', '12 Elm St, Columbus OH', 'OVERHEAD'),
 ('302', 'Carl Diaz', 'CD', 'REG', 'HOURLY', 'TRUCK2', 'TECH2', 'OT', 'DT', 'HOURLYOT', 'HOURLYDT', 'n', 'OH', '8 Oak Ave, Dublin OH', 'OVERHEAD'),
 ('303', 'Dana Eng', 'DE', 'REG', 'HOURLY', 'TRUCK3', 'DRIVER1', '', '', '', '', 'n', 'OH', '', '');
INSERT INTO setting VALUES ('expected_android_version', '4.4.064');

-- Configs and JSON lists (the RAQ table).
INSERT INTO rmteaccssqry (rmteaccssqry_applctn, rmteaccssqry_dte, rmteaccssqry_dtst_nme, rmteaccssqry_frmt, rmteaccssqry_rn, rmteaccssqry_vrsn, scrty_rn, rmteaccssqry_dtst_qry) VALUES
 ('TechAndroid', '2026-01-05', 'config', 'json', '1', '1', '0', '{"configDBClientNumber":"100","configDBExchangeFTPHost":"127.0.0.1:${ftpPort}","configDBExchangeFTPUsername":"tech","configDBExchangeFTPPassword":"tech","configFTPSecure":false,"configAttachmentsDirectory":"Attachments","configFTPHost":"127.0.0.1","configFTPUsername":"vendor100","configFTPPassword":"vendor100","configFleetLocationsUrl":"${http}/api/locations","configEPUrl":"${http}/api/v2","configEPLiveUrl":"${http}/api/v2","configEPGatewayHost":"${http}","configTargetIntegrationURL":"${http}/target","configTargetIntegrationTestURL":"${http}/target","configEnablePurchaseOrders":true,"configRequestVendorMailToList":true,"configEnableBreaks":true,"configEnableTimeReview":true,"configEnableReceivePOs":true,"configEnableRequiredResources":true,"configEnableQuotes":true,"configQuoteMethod":"original","configEnableQuoteDiscounts":true,"configAllowQuoteEmails":true,"configEnableRefrigerantTracking":true,"configEnableDiscounts":true,"configEnableEP":true,"configNewWOWebLogs":true,"configEnableWOUserFields":true,"configPayTypeForTravel":"HOURLY","configOvertimePayTypeForTravel":"HOURLYOT","configDoubletimePayTypeForTravel":"HOURLYDT","configLaborTypeForTravel":"TRAVEL","configOvertimeRule":"week","configLaunchMessage":"Welcome to the stand-in office."}'),
 ('TechAndroid', '2026-01-05', 'config_driver1', 'json', '2', '1', '0', '{"configEnableDBFleet":true}'),
 ('TechAndroid', '2026-01-05', 'config_tech2', 'json', '11', '1', '0', '{"configClockInDescription":"Clock in","configClockOutDescription":"Clock out","configPartRunner":true}'),
 ('TechAndroid', '2026-01-05', 'static_status_list', 'json', '3', '1', '0', '["Dispatched","travel","onsite","paused","completed"]'),
 ('TechAndroid', '2026-01-05', 'static_scheduled_time_list', 'json', '4', '1', '0', '["08:00","10:00","13:00","15:00"]'),
 ('TechAndroid', '2026-01-05', 'recommended_techanywhere_android_version', 'json', '5', '1', '0', '["4.4.064.013"]'),
 ('TechAndroid', '2026-01-05', 'dbfleetkey', 'text', '6', '1', '0', 'fleet-key-100'),
 ('TechAndroid', '2026-01-05', 'static_discount_list', 'json', '7', '1', '0', '["Loyalty","Senior","Warranty"]'),
 ('TechAndroid', '2026-01-05', 'static_labor_hour_list', 'json', '10', '1', '0', '["0.25","0.5","1","1.5","2","2.5","3","4","8"]'),
-- Payment credentials, encrypted the way com.magtek.Cipher reads them: the payments API and card
-- gateway key ep-key-100 with pin ep-pin-100, and the OpenEdge account.
 ('TechAndroid', '2026-01-05', 'ElectronicPaymentsAuth', 'text', '8', '1', '0', 'u0qp2Cqu/ndkwvFwmf9wQ5bHAuN7HU44FglGudaC11DBeO3ggb6kqVM3Xfb7fx8Ji8VUXNdlVMXhA+vBI/kwQg=='),
 ('TechAndroid', '2026-01-05', 'MagTekAuth', 'text', '9', '1', '0', 'ZLgvzeRMU6w9AyOw5SmZr9JwrMJU3wByj7JHllECVmB+Ex7i6htyz7MAu0L2J/ACovc0G2nKmlvZ8JVucxuoDauBobeK2pEEPpRNV5K07M3qi96CEhmR6unfGz2SGaRveoImD7MnGULO93dIu2WLbA==');

-- Reference lists.
INSERT INTO static_labor_type_list VALUES ('REG', 'Regular labor', '95.00', '11', 'All'), ('OT', 'Overtime labor', '142.50', '12', 'All'), ('DT', 'Double time labor', '190.00', '13', 'All'), ('TRAVEL', 'Travel', '65.00', '14', 'All');
INSERT INTO static_pay_type_list VALUES ('HOURLY', 'Hourly', '21', 'All'), ('HOURLYOT', 'Hourly overtime', '22', 'All'), ('HOURLYDT', 'Hourly double time', '23', 'All'), ('OVERHEAD', 'Overhead', '24', 'Indirect');
INSERT INTO static_service_category_list VALUES ('HVAC'), ('PLUMBING');
INSERT INTO static_work_code_list VALUES ('REPAIR', 'HVAC', 'Repair a unit', '', 'Y'), ('PM', 'HVAC', 'Preventive maintenance', 'Q', 'Y'), ('LEAK', 'PLUMBING', 'Fix a leak', '', 'Y');
INSERT INTO static_resolution_code_list VALUES ('FIXED', 'Fixed', 'Repaired on site', '31'), ('PARTS', 'Parts ordered', 'Parts on order', '32');
INSERT INTO static_part_group_list VALUES ('FLT', 'Filters'), ('ELE', 'Electrical');
INSERT INTO static_part_list VALUES
 ('F-1620', 'Filter 16x20x1', 'FLT', '12.50', '4.10', '401', 'EA', 'Pleated filter 16x20x1', '', 'n', 'n', '0', '0001620', 'N'),
 ('C-35', 'Capacitor 35/5 uF', 'ELE', '48.00', '15.25', '402', 'EA', 'Dual run capacitor', '', 'n', 'n', '0', '0000035', 'N'),
 ('CMP-3T', 'Compressor 3 ton', 'ELE', '1450.00', '820.00', '403', 'EA', 'Scroll compressor', '', 'y', 'n', '0', '0000333', 'Y');
INSERT INTO static_part_serial_list VALUES ('SN-CMP-0001', '403', 'Compressor 3 ton', 'TRUCK1');
INSERT INTO static_other_rate_list VALUES ('TRIP', 'Trip charge', '45.00', 'Other', '0', 'EA', 'n', ''), ('MILES', 'Mileage', '0.65', 'Other', '0.40', 'MI', 'y', '');
INSERT INTO static_flat_rate_group_list VALUES ('TUNE', 'TUNE', 'Tune ups');
INSERT INTO static_flat_rate_list ("Flat Rate Id", Description, "Flat Rate Group", Manufacturer, "Estimated Hours", PreTaxPrice1, PreTaxPrice2, TaxBase1, TaxBase2, "Scope of Services", "Group Id") VALUES
 ('FR-TUNE', 'Seasonal tune up', 'TUNE', 'Any', '1.5', '149.00', '129.00', '149.00', '129.00', 'Inspect, clean and adjust one unit', 'TUNE');
INSERT INTO static_tax_group_list VALUES ('51', 'OH-FRANKLIN', '7.5', 'n', 'y', 'y', 'n');
INSERT INTO static_location_list VALUES ('TRUCK1', 'Truck 1'), ('TRUCK2', 'Truck 2'), ('WAREHOUSE', 'Main warehouse');
INSERT INTO static_vendor_list VALUES ('V-ACME', 'Acme Supply', 'ACME', 'n'), ('V-COOL', 'Cool Parts Co', 'COOL', 'n');
INSERT INTO vendor_mailto VALUES ('V-ACME', '1101', 'Acme Supply - Columbus', '200 Industrial Pkwy', 'Columbus', 'OH', '43219', '614-555-0400', 'orders@acme.example'),
 ('V-ACME', '1102', 'Acme Supply - Dublin', '5 Commerce Dr', 'Dublin', 'OH', '43017', '614-555-0410', 'dublin@acme.example'),
 ('V-COOL', '1103', 'Cool Parts Co', '77 Frost Ln', 'Columbus', 'OH', '43220', '614-555-0500', 'sales@coolparts.example');
INSERT INTO static_payment_type_list VALUES ('Cash'), ('Check'), ('Credit Card');
INSERT INTO static_technician_list VALUES ('TECH1', 'Ann Baker', 'REG', 'HOURLY', 'OT', 'HOURLYOT', 'DT', 'HOURLYDT'), ('TECH2', 'Carl Diaz', 'REG', 'HOURLY', 'OT', 'HOURLYOT', 'DT', 'HOURLYDT');
INSERT INTO static_job_list VALUES ('J-100', 'Service contracts', 'Franklin Properties', '1 Main St', 'Columbus', 'OH', '43215', '61', '71');
INSERT INTO static_metrics_list VALUES ('M-HVAC', 'Supply air temperature', 'Temperature', 'F', '81', '1', 'Q'), ('M-HVAC', 'Return air temperature', 'Temperature', 'F', '82', '2', 'Q');
INSERT INTO static_common_phrase_list VALUES ('P1', 'Cleaned coils', 'Cleaned condenser and evaporator coils.', 'TA.WP'), ('P2', 'Belts', 'Replace the belts at the next visit.', 'TA.Rec');
INSERT INTO static_cause_code_list VALUES ('91', 'WEAR', 'Normal wear');
-- Equipment custom fields (clntsteeqpmnt.usrN), refrigerant types, leak check methods and leak codes.
INSERT INTO static_custom_field_list VALUES ('clntsteeqpmnt.usr1', 'Filter size', '16x20x1'), ('clntsteeqpmnt.usr2', 'Refrigerant', 'R-410A');
INSERT INTO static_custom_field_value_list VALUES ('clntsteeqpmnt.usr2', 'R-410A', 'R-410A'), ('clntsteeqpmnt.usr2', 'R-22', 'R-22'),
 ('rthstry.rfrgrnt-type', 'R-410A', 'R-410A'), ('rthstry.rfrgrnt-type', 'R-22', 'R-22'),
 ('rthstry.lk-chck-mthd1', 'ELEC', 'Electronic detector'), ('rthstry.lk-chck-mthd1', 'SOAP', 'Bubble test'),
 ('rthstry.lk-chck-mthd2', 'ELEC', 'Electronic detector'), ('rthstry.lk-chck-mthd2', 'SOAP', 'Bubble test');
INSERT INTO update_wo_equipment VALUES ('801', 'RTU-1', 'S-100', '16x20x1', 'R-410A', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', ''), ('802', 'RTU-2', 'S-100', '20x25x1', 'R-22', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', ''),
 ('803', 'WH-1', 'S-200', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', ''), ('804', 'AHU-1', 'S-200', '16x25x1', 'R-410A', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '');
INSERT INTO static_leak_location_list VALUES ('1', 'COIL', 'Evaporator coil'), ('2', 'VALVE', 'Service valve');
INSERT INTO static_leak_fault_list VALUES ('1', 'WEAR', 'Vibration wear'), ('2', 'CORR', 'Corrosion');
INSERT INTO static_leak_action_list VALUES ('1', 'BRAZE', 'Brazed the joint'), ('2', 'CAP', 'Replaced the valve cap');
INSERT INTO static_material_markup_list VALUES ('0', '50', '71'), ('100', '35', '71');
INSERT INTO static_labor_date_list VALUES
 (FORMATDATETIME(DATEADD(DAY, -3, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD(DAY, 3, CURRENT_DATE), 'yyyy-MM-dd'), '7', 'P2', 'y'),
 (FORMATDATETIME(DATEADD(DAY, -10, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD(DAY, -4, CURRENT_DATE), 'yyyy-MM-dd'), '7', 'P1', 'n');

-- Sites, their equipment and its components.
INSERT INTO site VALUES
 ('Franklin Office Park', '12', 'S-100', '1 Main St', 'Columbus', 'OH', '614-555-0100', '614-555-0101', 'Check in at the front desk', 'Roof access by the east stairs', 'n', '43215', 'OK', 'Franklin Properties', 'Active', '701', 'fm@franklin.example', 'Pat Moore', 'OH-FRANKLIN', '1', 'Net 30', 'TECH1'),
 ('Dublin Dental', '', 'S-200', '40 Bridge St', 'Dublin', 'OH', '614-555-0200', '', 'Office closes at 5', 'Rear entrance', 'y', '43017', 'OK', 'Dublin Dental Group', 'Active', '702', 'office@dublindental.example', 'Lee Park', 'OH-FRANKLIN', '2', 'PO required', 'TECH2'),
 ('Old Mill Warehouse', '7', 'S-300', '9 River Rd', 'Columbus', 'OH', '614-555-0300', '', '', '', 'n', '43215', 'Hold', 'Franklin Properties', 'Inactive', '703', '', '', 'OH-FRANKLIN', '1', '', '');
INSERT INTO site_equipment VALUES
 ('S-100', 'RTU-1', 'Carrier', '48TC', 'CR1001', '801', '2027-06-30', 'M-HVAC', 'Rooftop unit 1', 'HVAC', 'y', 'n', '5 ton', '2019-04-01'),
 ('S-100', 'RTU-2', 'Trane', 'YSC060', 'TR2002', '802', '2025-01-31', 'M-HVAC', 'Rooftop unit 2', 'HVAC', 'n', 'n', '5 ton', '2016-05-12'),
 ('S-200', 'WH-1', 'Rheem', 'XE50', 'RH3003', '803', '2028-02-28', '', 'Water heater', 'PLUMBING', 'n', 'n', '50 gal', '2021-09-09'),
 ('S-200', 'AHU-1', 'Lennox', 'CBX32', 'LN4004', '804', '2026-12-31', 'M-HVAC', 'Air handler', 'HVAC', 'y', 'n', '3 ton', '2020-03-03');
INSERT INTO equipment_component VALUES
 ('S-100', 'RTU-1', '1', 'CMP-3T', 'Compressor', 'Copeland', 'ZP36', 'CP-778', '3 ton', '2019-04-01', '2019-04-01', '2024-04-01', '', '', 'Replaced under warranty in 2021'),
 ('S-100', 'RTU-1', '2', 'F-1620', 'Filter', 'Generic', '16x20x1', '', '16x20', '2026-01-02', '', '', '', '', '');

-- Work orders: TECH1 has one in each status, TECH2 one dispatched.
INSERT INTO wo_list ("Work Order Id", "Customer Name", "Site Name", "Work Code", "Date Scheduled", Status, Contact, Phone, "Work Requested", Directions, Street, City, State, Zip, Pending, Transmitted, "Time Scheduled", "Call Seq", "Est Hours", SiteId, ServiceCategoryId, "Tax Group", "Price Level", TaxGroupRn, COD, Taxable, ReceiptEmailTo, WOTechRn, PONumber, JobRn, ClientNTE, CallType, DateCreated, DispatchNote, Company, WorkOrderName, Dispatcher, SubNTE, DateCompleted) VALUES
 ('10001', 'Franklin Properties', 'Franklin Office Park', 'REPAIR', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'unacknowledged', 'Pat Moore', '614-555-0100', 'RTU-2 blowing warm air', 'Roof access by the east stairs', '1 Main St', 'Columbus', 'OH', '43215', 'n', 'y', '08:00', '1', '2', 'S-100', 'HVAC', 'OH-FRANKLIN', '1', '51', 'n', 'y', 'fm@franklin.example', '5001', 'PO-881', '61', '500.00', 'Service', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'Check in at the front desk', 'Franklin Properties', 'No cooling RTU-2', 'Sam Lee', '250.00', ''),
 ('10002', 'Franklin Properties', 'Franklin Office Park', 'PM', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'Dispatched', 'Pat Moore', '614-555-0100', 'Quarterly maintenance of RTU-1', 'Roof access by the east stairs', '1 Main St', 'Columbus', 'OH', '43215', 'n', 'y', '10:00', '2', '1.5', 'S-100', 'HVAC', 'OH-FRANKLIN', '1', '51', 'n', 'y', 'fm@franklin.example', '5002', '', '61', '300.00', 'PM', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), '', 'Franklin Properties', 'Quarterly PM', 'Sam Lee', '150.00', ''),
 ('10003', 'Dublin Dental Group', 'Dublin Dental', 'LEAK', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'travel', 'Lee Park', '614-555-0200', 'Water heater leaking', 'Rear entrance', '40 Bridge St', 'Dublin', 'OH', '43017', 'n', 'y', '13:00', '3', '1', 'S-200', 'PLUMBING', 'OH-FRANKLIN', '2', '51', 'y', 'y', 'office@dublindental.example', '5003', 'DD-12', '61', '400.00', 'Service', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'Office closes at 5', 'Dublin Dental Group', 'Leaking water heater', 'Sam Lee', '200.00', ''),
 ('10004', 'Dublin Dental Group', 'Dublin Dental', 'REPAIR', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'onsite', 'Lee Park', '614-555-0200', 'Air handler noisy', 'Rear entrance', '40 Bridge St', 'Dublin', 'OH', '43017', 'n', 'y', '15:00', '4', '2', 'S-200', 'HVAC', 'OH-FRANKLIN', '2', '51', 'n', 'y', 'office@dublindental.example', '5004', 'DD-13', '61', '600.00', 'Service', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), '', 'Dublin Dental Group', 'Noisy air handler', 'Sam Lee', '300.00', ''),
 ('10005', 'Franklin Properties', 'Franklin Office Park', 'REPAIR', FORMATDATETIME(DATEADD(DAY, -2, CURRENT_DATE), 'yyyy-MM-dd'), 'completed', 'Pat Moore', '614-555-0100', 'Thermostat blank', '', '1 Main St', 'Columbus', 'OH', '43215', 'n', 'y', '09:00', '1', '1', 'S-100', 'HVAC', 'OH-FRANKLIN', '1', '51', 'n', 'y', '', '5005', '', '61', '200.00', 'Service', FORMATDATETIME(DATEADD(DAY, -3, CURRENT_DATE), 'yyyy-MM-dd'), '', 'Franklin Properties', 'Thermostat', 'Sam Lee', '100.00', FORMATDATETIME(DATEADD(DAY, -2, CURRENT_DATE), 'yyyy-MM-dd')),
 ('10006', 'Franklin Properties', 'Old Mill Warehouse', 'REPAIR', FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyy-MM-dd'), 'cancelled', 'Pat Moore', '614-555-0300', 'Dock heater out', '', '9 River Rd', 'Columbus', 'OH', '43215', 'n', 'y', '11:00', '1', '1', 'S-300', 'HVAC', 'OH-FRANKLIN', '1', '51', 'n', 'y', '', '5006', '', '61', '200.00', 'Service', FORMATDATETIME(DATEADD(DAY, -2, CURRENT_DATE), 'yyyy-MM-dd'), '', 'Franklin Properties', 'Dock heater', 'Sam Lee', '100.00', ''),
 ('10007', 'Dublin Dental Group', 'Dublin Dental', 'PM', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'Dispatched', 'Lee Park', '614-555-0200', 'Annual maintenance', 'Rear entrance', '40 Bridge St', 'Dublin', 'OH', '43017', 'n', 'y', '09:00', '1', '2', 'S-200', 'HVAC', 'OH-FRANKLIN', '2', '51', 'n', 'y', '', '5007', 'DD-14', '61', '300.00', 'PM', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), '', 'Dublin Dental Group', 'Annual PM', 'Sam Lee', '150.00', '');
INSERT INTO schedule VALUES ('5001', 'TECH1'), ('5002', 'TECH1'), ('5003', 'TECH1'), ('5004', 'TECH1'), ('5005', 'TECH1'), ('5006', 'TECH1'), ('5007', 'TECH2');
INSERT INTO wo_technician_list VALUES ('10001', 'TECH1', 'ann@service.example'), ('10002', 'TECH1', 'ann@service.example'), ('10003', 'TECH1', 'ann@service.example'),
 ('10004', 'TECH1', 'ann@service.example'), ('10004', 'TECH2', 'carl@service.example'), ('10005', 'TECH1', 'ann@service.example'), ('10006', 'TECH1', 'ann@service.example'), ('10007', 'TECH2', 'carl@service.example');
INSERT INTO wo_equipment_list ("Equipment Id", Manufacturer, Model, "Serial Number", "Warranty Expires", "Work Order Id", Specified, RN, "Metrics Id", Transmitted, "Equipment Name", SpecifiedOnWO, ServiceCategoryId, UnderContract, Inactive, LocationAtSite, WorkRequested, EquipmentType) VALUES
 ('RTU-2', 'Trane', 'YSC060', 'TR2002', '2025-01-31', '10001', 'y', '802', 'M-HVAC', 'y', 'Rooftop unit 2', 'y', 'HVAC', 'n', 'n', 'Roof', 'Blowing warm air', '0'),
 ('RTU-1', 'Carrier', '48TC', 'CR1001', '2027-06-30', '10002', 'y', '801', 'M-HVAC', 'y', 'Rooftop unit 1', 'y', 'HVAC', 'y', 'n', 'Roof', 'Quarterly PM', '0'),
 ('WH-1', 'Rheem', 'XE50', 'RH3003', '2028-02-28', '10003', 'y', '803', '', 'y', 'Water heater', 'y', 'PLUMBING', 'n', 'n', 'Basement', 'Leaking', '0'),
 ('AHU-1', 'Lennox', 'CBX32', 'LN4004', '2026-12-31', '10004', 'y', '804', 'M-HVAC', 'y', 'Air handler', 'y', 'HVAC', 'y', 'n', 'Closet', 'Noisy', '0'),
 ('RTU-1', 'Carrier', '48TC', 'CR1001', '2027-06-30', '10005', 'y', '801', 'M-HVAC', 'y', 'Rooftop unit 1', 'y', 'HVAC', 'y', 'n', 'Roof', 'Thermostat blank', '0');
-- Site equipment that is not on the work order yet (Specified 'n'), for adding existing equipment.
INSERT INTO wo_equipment_list ("Equipment Id", Manufacturer, Model, "Serial Number", "Warranty Expires", "Work Order Id", Specified, RN, "Metrics Id", Transmitted, "Equipment Name", SpecifiedOnWO, ServiceCategoryId, UnderContract, Inactive, LocationAtSite, EquipmentType, DefaultTaskList, DefaultPartList) VALUES
 ('RTU-2', 'Trane', 'YSC060', 'TR2002', '2025-01-31', '10002', 'n', '802', 'M-HVAC', 'y', 'Rooftop unit 2', 'n', 'HVAC', 'n', 'n', 'Roof', '0', 'PMT1', 'PMP1'),
 ('RTU-1', 'Carrier', '48TC', 'CR1001', '2027-06-30', '10001', 'n', '801', 'M-HVAC', 'y', 'Rooftop unit 1', 'n', 'HVAC', 'y', 'n', 'Roof', '0', '0', '0'),
 ('WH-1', 'Rheem', 'XE50', 'RH3003', '2028-02-28', '10004', 'n', '803', '', 'y', 'Water heater', 'n', 'PLUMBING', 'n', 'n', 'Basement', '0', '0', '0');
INSERT INTO wo_labor_list ("Work Order Id", "Technician Id", "Equipment Id", Hours, "Labor Type Id", "Pay Type Id", Description, "Period Id", Date, Transmitted, RN, "Unit Price", Price, Taxable, BillHours, SignedOff) VALUES
 ('10005', 'TECH1', 'RTU-1', '1.0', 'REG', 'HOURLY', 'Replaced thermostat batteries', 'P2', FORMATDATETIME(DATEADD(DAY, -2, CURRENT_DATE), 'yyyy-MM-dd'), 'y', '9001', '95.00', '95.00', 'n', '1.0', 'y');
-- Lines that the office put on the work orders, notes, scripts and PM lists.
INSERT INTO wo_material_list (Quantity, "Unit Cost", "Part Number", Description, "Equipment Id", "PO#", "Work Order Id", Transmitted, RN, Date, "Location Id", "Unit Price", Price, Taxable, BillQty, POQty, ServerPO, "-", PartNumberRN, SignedOff) VALUES
 ('1', '15.25', 'C-35', 'Capacitor 35/5 uF', 'RTU-2', 'AB7', '10001', 'y', '9101', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), 'WAREHOUSE', '48.00', '48.00', 'y', '1', '1', 'y', 'FROM SERVER', '402', 'n');
INSERT INTO wo_other_list (Quantity, "Unit Cost", "Other Rate Id", "Other Rate Description", "Equipment Id", "PO#", "Work Order Id", Transmitted, RN, Date, "Unit Price", Price, Taxable, BillQty, POQty, ServerPO, SignedOff) VALUES
 ('1', '0', 'TRIP', 'Trip charge', 'RTU-2', 'AB7', '10001', 'FROM SERVER', '9201', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), '45.00', '45.00', 'n', '1', '1', 'y', 'n');
INSERT INTO wo_note_list VALUES ('Access', 'Gate code is 4521', '10001', 'TECH1', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), '07:30:00', 'y', 'Dispatch', 'n', '9301'),
 ('History', 'Belt replaced last spring', '10005', 'TECH1', FORMATDATETIME(DATEADD(DAY, -2, CURRENT_DATE), 'yyyy-MM-dd'), '10:00:00', 'y', 'Tech', 'y', '9302');
INSERT INTO wo_closing_script_list VALUES ('10001', 'Is the unit running normally?', '', '9401', 'n'), ('10004', 'Was the customer shown the work?', '', '9402', 'n');
INSERT INTO wo_call_script_list VALUES ('10001', 'Is the unit on?', 'Yes', '1');
INSERT INTO wo_pm_tasks_list VALUES ('10002', 'RTU-1', 'Replace filters', '1', 'y'), ('10002', 'RTU-1', 'Check belts', '2', 'y');
INSERT INTO wo_pm_parts_list VALUES ('10002', 'RTU-1', '2', 'F-1620', 'Filter 16x20x1', '1', 'y');
INSERT INTO wo_recommendation_list VALUES ('10005', 'Replace thermostat with a programmable one', 'y', '9501', 'RTU-1');
INSERT INTO wo_metrics_list VALUES ('5005', 'RTU-1', 'Supply air temperature', FORMATDATETIME(DATEADD(DAY, -2, CURRENT_DATE), 'yyyy-MM-dd'), '55', 'Temperature', 'F', '81', '9601', '1', 'y'),
 ('5005', 'RTU-1', 'Return air temperature', FORMATDATETIME(DATEADD(DAY, -2, CURRENT_DATE), 'yyyy-MM-dd'), '74', 'Temperature', 'F', '82', '9602', '2', 'y');
INSERT INTO wo_requisitioning_parts_list VALUES ('10004', 'AHU-1', '1', 'C-35', 'Capacitor 35/5 uF', '9701');

-- A purchase order waiting to be received by the runner and TECH1.
INSERT INTO wo_po_list VALUES ('10004', 'AB5', 'V-ACME', FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyy-MM-dd'), '9801', 'y', 'WAREHOUSE', '1101');
INSERT INTO wo_po_material_list VALUES ('2', '4.10', 'F-1620', 'Filter 16x20x1', 'AHU-1', 'AB5', '10004', 'y', '9802', FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyy-MM-dd'), 'WAREHOUSE', '12.50', '25.00', 'y', '2', '2', 'y');
INSERT INTO wo_po_other_list VALUES ('1', '20.00', 'MILES', 'Freight', 'AHU-1', 'AB5', '10004', 'y', '9803', FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyy-MM-dd'), '0.65', '20.00', 'n', '1', '1', 'y');

-- Documents: the files are in documents/, staged for FTP when the app asks for them.
INSERT INTO static_document_list VALUES
 ('S-100', 'S-100', 'ClientSite', 'Site', 'Roof access plan', 'D1', 'roof-access.txt', 'txt', 'clntste', '701', '2026-01-05', '09:00:00', ''),
 ('', '', 'Common', 'Safety', 'Lockout tagout procedure', 'D2', 'lockout.txt', 'txt', '', '', '2026-01-05', '09:00:00', 'TechAnywhereAll'),
 ('S-200', '10003', 'WorkOrders', 'Work order', 'Water heater manual', 'D3', 'water-heater.txt', 'txt', 'wrkordr', '10003', '2026-01-05', '09:00:00', '');
INSERT INTO file_document VALUES ('flat_rate', 'FR-TUNE', 'tune-up-checklist.txt', 'Tune up checklist', 'Checklist'),
 ('inventory', 'CMP-3T', 'compressor-spec.txt', 'Compressor specifications', 'Specification');

-- Web logs from the customer portal, and the scripts asked when a work order is opened.
INSERT INTO web_log VALUES ('WL-1', FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), '07:45', 'No heat in lobby', 'S-100', 'RTU-1', 'Lobby is cold', '614-555-0100', 'Franklin Office Park', '');
INSERT INTO web_log_call_script VALUES ('WL-1', 'Is the thermostat on?', 'Yes', '1'), ('WL-1', 'Any error codes?', 'No', '2');
INSERT INTO call_script VALUES ('site_equipment', 'S-100', 'RTU-1', 'Is the unit running?', '', '1'), ('site_equipment', 'S-100', '', 'Is the site open?', '', '2'),
 ('work_code', 'REPAIR', '', 'What is the problem?', '', '1'), ('work_code', 'LEAK', '', 'Where is the water?', '', '1');

-- The merchant account of the payments API and the card gateway (limit in dollars; tip adjust,
-- quick chip and PIN debit on the card reader, y or n).
INSERT INTO merchant VALUES ('ep-key-100', 'ep-pin-100', '5000.00', 'n', 'y', 'n');

-- PM lists, flat rate contents and stock on hand.
INSERT INTO static_pm_part_list VALUES ('PMP1', 'HVAC-Q', 'HVAC quarterly parts');
INSERT INTO static_pm_task_list VALUES ('PMT1', 'HVAC-Q', 'HVAC quarterly tasks');
INSERT INTO pm_part VALUES ('PMP1', 'F-1620', '2', 'Filter 16x20x1', '1');
INSERT INTO pm_task VALUES ('PMT1', 'Replace filters', '1'), ('PMT1', 'Check belts and motor', '2'), ('PMT1', 'Record temperatures', '3');
INSERT INTO flat_rate_item VALUES ('FR-TUNE', 'labor', '1.5', 'REG', 'Tune up labor'), ('FR-TUNE', 'material', '1', 'F-1620', 'Filter 16x20x1'), ('FR-TUNE', 'other', '1', 'TRIP', 'Trip charge');
INSERT INTO inventory VALUES ('F-1620', 'TRUCK1', '12'), ('F-1620', 'WAREHOUSE', '200'), ('C-35', 'TRUCK1', '3'), ('CMP-3T', 'WAREHOUSE', '2');
INSERT INTO update_wo_usr VALUES ('10001', 'Gate 4521', 'Badge needed', '', '', '');
