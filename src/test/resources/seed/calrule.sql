-- Calculation rules, item groups, payroll groups, pay-account config, proration schemes
INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1, 'CN', 'China'), (2, 'SG', 'Singapore');
INSERT INTO t_hsbs_datatype (fid, fnumber, fname) VALUES (1010, '1010_S', 'Number'), (1020, '1020_S', 'Amount'), (1030, '1030_S', 'Text');
INSERT INTO t_hsbs_salaryitem (fid, fnumber, fname, funiquecode, fdatatypeid, fareatype, fcountryid) VALUES
 (101, 'SI101', 'Base pay', 'U101', 1020, '1', 0),
 (102, 'SI102', 'Bonus', 'U102', 1020, '1', 0),
 (103, 'SI103', 'Gross pay', 'U103', 1020, '1', 0),
 (104, 'SI104', 'Net pay', 'U104', 1020, '1', 0),
 (105, 'SI105', 'Work days', 'U105', 1010, '1', 0),
 (106, 'SI106', 'Remark', 'U106', 1030, '1', 0),
 (107, 'SI107', 'CN allowance', 'U107', 1020, '2', 1),
 (2001, 'SI2001', 'Proration denominator', 'U2001', 1010, '1', 0);
INSERT INTO t_hsas_formulabase (fid, fnumber, fname, fsalaryitemid, fareatype, fcountryid) VALUES
 (201, 'FB201', 'Gross formula', 103, '1', 0),
 (202, 'FB202', 'Net formula', 104, '1', 0);
-- The formula cache is keyed by the formula base the rule rows reference.
INSERT INTO t_hsas_formula (fid, fnumber, fname, fformulabaseid, fdependonsitem, fdependonsitemforfunc) VALUES
 (211, 'F211', 'Gross formula', 201, 'U101,U102', ''),
 (212, 'F212', 'Net formula', 202, 'U103', 'U105');
INSERT INTO t_hsas_prorationrule (fid, fnumber, fname) VALUES (301, 'PR301', 'Monthly days');
-- 1001 complete; 1002 lacks the bonus the gross formula needs; 1003 lacks work days (function dependency only)
INSERT INTO t_hsas_calrule (fid, fnumber, fname, fstatus, fareatype, fcountryid, fprorationruleid, ftotalsalaryid, fnetsalaryid) VALUES
 (1001, 'CR1001', 'Rule complete', 'A', '1', 0, 301, 103, 104),
 (1002, 'CR1002', 'Rule missing bonus', 'A', '1', 0, 301, 103, 104),
 (1003, 'CR1003', 'Rule missing days', 'A', '1', 0, 301, 103, 104);
INSERT INTO t_hsas_calruleitem (fentryid, fid, fseq, fsalaryitemid, fformulaid, fdatasource, fispayoutitem, fisconvert) VALUES
 (10011, 1001, 1, 101, 0, '2', FALSE, '1'), (10012, 1001, 2, 102, 0, '2', FALSE, '0'), (10013, 1001, 3, 103, 201, '1', FALSE, '0'),
 (10014, 1001, 4, 104, 202, '1', TRUE, '0'), (10015, 1001, 5, 105, 0, '2', FALSE, '0'),
 (10021, 1002, 1, 101, 0, '2', FALSE, '0'), (10023, 1002, 2, 103, 201, '1', FALSE, '0'),
 (10031, 1003, 1, 101, 0, '2', FALSE, '0'), (10032, 1003, 2, 102, 0, '2', FALSE, '0'), (10033, 1003, 3, 103, 201, '1', FALSE, '0'),
 (10034, 1003, 4, 104, 202, '1', TRUE, '0');
INSERT INTO t_hsas_calrulehis (fid, fbo, fnumber, fname, fstatus, fareatype, fcountryid) VALUES (1201, 1001, 'CR1001', 'Rule complete', 'C', '1', 0);
INSERT INTO t_hsas_calruleitemhis (fentryid, fid, fseq, fsalaryitemid, fformulaid, fdatasource, fisconvert) VALUES
 (12011, 1201, 1, 101, 0, '2', '0'), (12012, 1201, 2, 102, 0, '2', '0'), (12013, 1201, 3, 103, 201, '1', '0');
-- 1101 complete; 1102 assigned area without a country
INSERT INTO t_hsas_calitemgroup (fid, fnumber, fname, fstatus, fareatype, fcountryid) VALUES
 (1101, 'IG1101', 'Gross group', 'A', '1', 0),
 (1102, 'IG1102', 'CN group', 'A', '2', 0);
INSERT INTO t_hsas_calitemgroupentry (fentryid, fid, fseq, fsalaryitemid, fformulaid, fdatasource) VALUES
 (11011, 1101, 1, 101, 0, '2'), (11012, 1101, 2, 102, 0, '2'), (11013, 1101, 3, 103, 201, '1'),
 (11021, 1102, 1, 107, 0, '2');
-- payroll groups, their task templates and a pending change record
INSERT INTO t_hsas_payrollgrp (fid, fnumber, fname, fstatus, fenable) VALUES (401, 'PG401', 'Head office', 'C', '1'), (402, 'PG402', 'Branch', 'C', '0');
INSERT INTO t_hsas_caltasknewtpl (fid, fnumber, fname, fenable, fpayrollgrpid, fchangestatus, fchargepersonid) VALUES
 (501, 'TPL501', 'Monthly HQ', '1', 401, '0', 1), (502, 'TPL502', 'Bonus HQ', '1', 401, '0', 0),
 (503, 'TPL503', 'Old HQ', '0', 401, '0', 1), (504, 'TPL504', 'Monthly branch', '1', 402, '2', 1),
 (505, 'TPL505', 'Bonus branch', '1', 402, '2', 1);
INSERT INTO t_hsas_payrollgrpchgrec (fid, fpayrollgrpid, fcaltasknewtplid, fismark) VALUES (601, 402, 504, '0'), (602, 402, 505, '1');
INSERT INTO t_hsas_payrollgrphis (fid, fbo, fnumber, fname, fbsed) VALUES (701, 401, 'PG401', 'Head office', '2024-07-01');
-- proration schemes: 801 item proration with an item; 802 period proration with an item; 803 item proration without items
INSERT INTO t_hsas_prorationsch (fid, fnumber, fname, fstatus, fprorationtype) VALUES
 (801, 'PS801', 'By item', 'A', '2'), (802, 'PS802', 'By period', 'A', '1'), (803, 'PS803', 'Empty', 'A', '2');
INSERT INTO t_hsas_prorationschentry (fentryid, fid, fseq, fsalaryitemid) VALUES (8011, 801, 1, 101), (8021, 802, 1, 101);
-- pay-account configs: 1401 valid; 1402 net pay paid at 90%; 1403 no "rest" row and an unbalanced condition
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan');
INSERT INTO t_hsas_paysalacctcfg (fid, fnumber, fname, fstatus, fenable) VALUES
 (1401, 'PA1401', 'Split net pay', 'C', '1'), (1402, 'PA1402', 'Short net pay', 'A', '1'), (1403, 'PA1403', 'No rest', 'A', '1');
INSERT INTO t_hsas_paysalacctcfgent (fentryid, fid, fseq, frulename) VALUES (14011, 1401, 1, 'All staff'), (14021, 1402, 1, 'All staff'),
 (14031, 1403, 1, 'Sales');
INSERT INTO t_hsas_paysalacctcfgper (fentryid, fid, fseq, fisall, frulecontent) VALUES (140111, 14011, 1, TRUE, ''),
 (140211, 14021, 1, TRUE, ''),
 (140311, 14031, 1, FALSE, '{"filterRow":[{"leftBracket":"((","fieldName":"adminorg","rightBracket":")"}]}');
INSERT INTO t_hsas_paysalacctcfgsub (fentryid, fid, fseq, fpayscale, fpaycurrencyid, fsalaryitemdataid, fsalaryitem) VALUES
 (140121, 14011, 1, 60, 1, 104, '1'), (140122, 14011, 2, 40, 1, 104, '1'), (140123, 14011, 3, 100, 1, 0, '2'),
 (140221, 14021, 1, 90, 1, 104, '1'), (140222, 14021, 2, 100, 1, 0, '2'),
 (140321, 14031, 1, 100, 1, 104, '1');
