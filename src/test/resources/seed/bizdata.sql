-- Business data
INSERT INTO t_hsbs_datatype (fid, fnumber, fname) VALUES (1010, '1010_S', 'Number'), (1030, '1030_S', 'Text'), (1040, '1040_S', 'Integer'),
 (1050, '1050_S', 'Date'), (1060, '1060_S', 'Yes/No');
INSERT INTO t_hsbs_bizitem (fid, fnumber, fname, fdatatypeid, fapplylevel, fdatalength, fminvalue, fmaxvalue) VALUES
 (901, 'BI901', 'Note', 1030, '1', 5, 0, 0),
 (902, 'BI902', 'Overtime hours', 1040, '1', 0, 0, 100),
 (903, 'BI903', 'Meal allowance', 1010, '2', 0, 0, 1000),
 (904, 'BI904', 'Night shift', 1060, '1', 0, 0, 0),
 (905, 'BI905', 'Return date', 1050, '2', 0, 0, 0);
INSERT INTO t_haos_adminorghr (fid, fnumber, fname) VALUES (71, 'AO71', 'Sales'), (72, 'AO72', 'Finance'), (73, 'AO73', 'Plant');
INSERT INTO t_hbss_position (fid, fnumber, fname) VALUES (81, 'P81', 'Sales rep'), (82, 'P82', 'Accountant'), (83, 'P83', 'Operator');
INSERT INTO t_hbjm_jobhr (fid, fnumber, fname) VALUES (91, 'J91', 'Sales'), (92, 'J92', 'Accounting'), (93, 'J93', 'Production');
INSERT INTO t_hsas_person (fid, fname, fempnumber, fstatus) VALUES (11, 'Zhang San', 'E011', 'C'), (12, 'Li Si', 'E012', 'C');
INSERT INTO t_hsas_empposinfo (fid, fpersonid, fisprimary) VALUES (21, 11, TRUE), (22, 12, TRUE), (31, 11, FALSE);
-- 41 has an employment record; 42 has none
INSERT INTO t_hsas_salaryfile (fid, fnumber, fpersonid, fempposinfoid) VALUES (41, 'SF041', 11, 31), (42, 'SF042', 12, 0);
INSERT INTO t_hsas_empposorgrelhis (fid, fboid, fbsed, fbsled, fdatastatus, fadminorgid, fpositionid) VALUES
 (51, 31, '2024-01-01', NULL, '1', 71, 81);
INSERT INTO t_hsas_empposorgrelentryhis (fid, fempposorgrelid, fbsed, fbsled, fdatastatus, fjobid, fentrydate) VALUES
 (52, 31, '2024-01-01', NULL, '1', 91, '2020-03-01');
INSERT INTO t_hsas_empposinfohis (fid, fboid, fpersonid, fisprimary, fbsed, fbsled, fdatastatus, fadminorgid, fpositionid) VALUES
 (61, 21, 11, TRUE, '2023-01-01', NULL, '1', 72, 82), (62, 22, 12, TRUE, '2023-01-01', NULL, '1', 73, 83);
INSERT INTO t_hsas_empposinfoenthis (fid, fempposinfoid, fbsed, fbsled, fdatastatus, fjobid, fentrydate) VALUES
 (63, 21, '2023-01-01', NULL, '1', 92, '2019-05-01'), (64, 22, '2023-01-01', NULL, '1', 93, '2021-08-01');
INSERT INTO t_hsas_bizdata (fid, fbillno, fbillstatus, fbizitemid, fpersonid, fsalaryfileid, ftextvalue, flongvalue, fdecimalvalue, fdatevalue, fbsed, fbsled) VALUES
 (3001, 'BD3001', 'C', 901, 11, 0, 'abc', 0, 0, NULL, '2024-03-01', '2024-03-31'),
 (3002, 'BD3002', 'A', 902, 12, 0, '', 40, 0, NULL, '2024-03-01', '2024-03-31'),
 (3003, 'BD3003', 'C', 903, 0, 41, '', 0, 12.5, NULL, '2024-03-01', '2024-03-31'),
 (3004, 'BD3004', 'A', 903, 0, 42, '', 0, 20, NULL, '2024-03-01', '2024-03-31'),
 (3005, 'BD3005', 'A', 905, 0, 41, '2024-03-15', 0, 0, '2024-03-15', '2024-03-01', '2024-03-31'),
 (3006, 'BD3006', 'A', 904, 11, 0, '是', 0, 0, NULL, '2024-03-01', '2024-03-31'),
 (3007, 'BD3007', 'A', 902, 11, 0, '3.5', 0, 0, NULL, '2024-03-01', '2024-03-31');
-- a calculation task already uses bill 3001
INSERT INTO t_hsas_calbizdatarel (fid, fbizdataid) VALUES (3101, 3001);
