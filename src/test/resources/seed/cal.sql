-- Calculation results (hsas_caltable) of task 500, with pay settings, a calc rule, payslip and allocation data.
-- calstate: 3 calculated, 4 audited, 7 approved, 9 directly approved, 10 finished. onholdstatus '4' = stop pay.
-- paystate: '0' no details, '1' unpaid, '3' paying. salarystatus: '1' not released, '3' released.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG01', 'Org A');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'Admin');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar');
INSERT INTO t_bd_exratetable (fid, fnumber, fname) VALUES (1, 'EX01', 'Rates');
-- the December rate is not yet in force on the rate date 2026-11-30
INSERT INTO t_bd_exrate (fid, fexratetableid, forgcurid, fcurid, fexcval, feffectdate) VALUES
  (1, 1, 1, 2, 0.14, '2026-01-01'), (2, 1, 1, 2, 0.15, '2026-12-01');
INSERT INTO t_hsbs_paysubjecthis (fid, fbsed, fbsled, fdataprecision, fdataround, fexratetableid) VALUES
  (901, '2026-01-01', '2999-12-31', 2, '0', 1);
INSERT INTO t_hsbs_salaryitem (fid, fnumber, fname) VALUES (11, 'S11', 'Base'), (12, 'S12', 'Bonus'), (13, 'S13', 'Allowance'),
  (14, 'S14', 'Tax');
INSERT INTO t_hsas_calrulehis (fid, fbo, fbsed, fbsled, fnumber) VALUES (601, 60, '2026-01-01', '2999-12-31', 'R1'),
  (602, 60, '2027-01-01', '2999-12-31', 'R1');
INSERT INTO t_hsas_calruleitemhis (fentryid, fid, fseq, fsalaryitemid, fispayoutitem) VALUES
  (6011, 601, 1, 11, TRUE), (6012, 601, 2, 12, TRUE), (6013, 601, 3, 13, TRUE), (6014, 601, 4, 14, FALSE);
INSERT INTO t_hsas_payrollgrphis (fid, fbo, fbsed, fbsled) VALUES (701, 70, '2026-01-01', '2999-12-31');
INSERT INTO t_hsas_calperiod (fid, fnumber, fname) VALUES (801, '202611', 'Nov 2026');
-- task 500 is running; task 501 is closed, its calc rule version starts after it and its period 802 was deleted
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fname, forgid, ftaskstatus, fpayrolldate, fstartdate, fenddate,
  fperiodcategory, fperiodid, fpayrollgroupvid, fcalrulevid, fpaysubjectvid) VALUES
  (500, 'T500', 'Nov payroll', 100, '2', '2026-11-30', '2026-11-01', '2026-11-30', '1', 801, 701, 601, 901),
  (501, 'T501', 'Oct payroll', 100, '6', '2026-10-31', '2026-10-01', '2026-10-31', '1', 802, 701, 602, 901);
INSERT INTO t_hsas_person (fid, fname, fempnumber) VALUES (301, 'Ann', 'E301'), (302, 'Bob', 'E302'), (303, 'Cai', 'E303'),
  (304, 'Dan', 'E304'), (305, 'Eve', 'E305'), (306, 'Fay', 'E306');
INSERT INTO t_hsas_personhis (fid, fname, fempnumber) VALUES (3051, 'Eve', 'E305'), (3061, 'Fay', 'E306');
INSERT INTO t_hsas_salaryfile (fid, fnumber, fpersonid) VALUES (401, 'F401', 301), (402, 'F402', 302), (403, 'F403', 303),
  (404, 'F404', 304), (405, 'F405', 305), (406, 'F406', 306);
INSERT INTO t_hsas_salaryfilehis (fid, fbo, fnumber, fsalaryfileid) VALUES (4011, 401, 'F401', 401), (4031, 403, 'F403', 403),
  (4041, 404, 'F404', 404), (4051, 405, 'F405', 405), (4061, 406, 'F406', 406);
-- pay settings: 405 splits Base 60% in yuan and 40% in dollars, takes Allowance from the calculation and all other
-- items at 100%; 406 (quit 2026-10-15) pays everything, at 100% until October and 50% from November
INSERT INTO t_hsas_paysetting (fid, fbo, fsalaryfileid, fbsed, fbsled) VALUES (5001, 405, 405, '2026-01-01', '2999-12-31'),
  (5002, 406, 406, '2026-01-01', '2026-10-31'), (5003, 406, 406, '2026-11-01', '2999-12-31');
INSERT INTO t_hsas_paysettingentry (fentryid, fid, fseq, fsalaryitemid, fpayrate, fsalaryitemmark, fdatasource, fpaycurrencyid) VALUES
  (50011, 5001, 1, 11, 60, '1', '0', 1), (50012, 5001, 2, 11, 40, '1', '0', 2), (50013, 5001, 3, 13, 100, '1', '1', 0),
  (50014, 5001, 4, 0, 100, '2', '0', 0), (50021, 5002, 1, 0, 100, '0', '0', 0), (50031, 5003, 1, 0, 50, '0', '0', 0);
-- 1001, 1002 calculated (1011 a proration child of 1001); 1003 audited; 1004 audited but stopped; 1014 audited
-- (child 1017); 1005, 1013 directly approved, no details yet (child 1015 of 1005); 1006 unpaid details (child 1016);
-- 1007 paying; 1008 finished; 1009 approved, payslip not released; 1010 released; 1012 audited, allocated on a bill
INSERT INTO t_hsas_caltable (fid, forgid, fpersonid, fsalaryfileid, fsalaryfilevid, fcaltaskid, fcalstate, fonholdstatus,
  fcalmainid, fpaystate, fsalarystatus, fallotstatus, fpersonvid, fpaysubjectvid, fcalrulevid, fcalcurrencyid, fexratedate,
  factualquitdate, fbelongperiod) VALUES
  (1001, 100, 301, 401, 4011, 500, 3, '', 0, '0', '', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1011, 100, 301, 401, 4011, 500, 3, '', 1001, '0', '', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1002, 100, 302, 402, 0, 500, 3, '', 0, '0', '', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1003, 100, 303, 403, 4031, 500, 4, '', 0, '0', '', 'B', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1004, 100, 304, 404, 4041, 500, 4, '4', 0, '0', '', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1014, 100, 302, 402, 0, 500, 4, '', 0, '0', '', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1017, 100, 302, 402, 0, 500, 4, '', 1014, '0', '', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1005, 100, 305, 405, 4051, 500, 9, '', 0, '0', '', '', 3051, 901, 601, 1, '2026-11-30', NULL, '2026-11-01'),
  (1015, 100, 305, 405, 4051, 500, 9, '', 1005, '0', '', '', 3051, 901, 601, 1, '2026-11-30', NULL, '2026-11-01'),
  (1013, 100, 306, 406, 4061, 500, 9, '', 0, '0', '', '', 3061, 901, 601, 1, '2026-11-30', '2026-10-15', '2026-11-01'),
  (1006, 100, 303, 403, 4031, 500, 9, '', 0, '1', '1', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1016, 100, 303, 403, 4031, 500, 9, '', 1006, '1', '1', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1007, 100, 304, 404, 4041, 500, 9, '', 0, '3', '1', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1008, 100, 301, 401, 4011, 500, 10, '', 0, '1', '3', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1009, 100, 302, 402, 0, 500, 7, '', 0, '1', '1', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1010, 100, 303, 403, 4031, 500, 7, '', 0, '1', '3', '', 0, 901, 601, 1, NULL, NULL, '2026-11-01'),
  (1012, 100, 304, 404, 4041, 500, 4, '', 0, '0', '', 'B', 0, 901, 601, 1, NULL, NULL, '2026-11-01');
INSERT INTO t_hsas_caltableentry (fentryid, fid, fseq, fsalaryitemid, fcalamountvalue, foricurrencyid, foriamountvalue) VALUES
  (10011, 1001, 1, 11, 5000, 1, 5000),
  (10051, 1005, 1, 11, 10000, 1, 10000), (10052, 1005, 2, 12, 3000, 1, 3000), (10053, 1005, 3, 13, 500, 1, 500),
  (10054, 1005, 4, 14, 900, 1, 900),
  (10131, 1013, 1, 11, 8000, 1, 8000), (10133, 1013, 2, 13, 200, 1, 200);
INSERT INTO t_hsas_paydetail (fid, fcaltableid, fsalaryitemid, fpaystate, fagencypaystate) VALUES
  (7001, 1006, 11, '1', '0'), (7002, 1006, 12, '1', '0'), (7003, 1007, 11, '3', '1');
-- allocation: 1003's detail is not on a bill yet; 1012's is on bill AB-001, submitted to finance
INSERT INTO t_hsas_allotbill (fid, fbillno, ffinancingstatus, ffinaccountstatus) VALUES (9001, 'AB-001', 'B', 'A');
INSERT INTO t_hsas_allotdetail (fid, fcaltableid, fallotbillstatus, fallotid) VALUES (8001, 1003, 'A', 0), (8002, 1012, 'B', 9001);
-- task templates: 3001 complete on an enabled group; 3002 row 2 lacks its rule, on a disabled group; 3003's group is gone
INSERT INTO t_hsas_payrollgrp (fid, fnumber, fname, fenable) VALUES (1101, 'G1', 'Group 1', '1'), (1102, 'G2', 'Group 2', '0');
INSERT INTO t_hsas_caltasknewtpl (fid, fnumber, fname, fenable, fpayrollgrpid) VALUES (3001, 'TPL1', 'Monthly', '0', 1101),
  (3002, 'TPL2', 'Bonus', '0', 1102), (3003, 'TPL3', 'Annual', '0', 1199);
INSERT INTO t_hsas_caltasknewtplent (fentryid, fid, fseq, fnameprefix, fnamerule, fnamesuffix) VALUES
  (30011, 3001, 1, 'P', 'yyyyMM', 'S'), (30021, 3002, 1, 'P', 'yyyyMM', 'S'), (30022, 3002, 2, 'P', '', 'S');
