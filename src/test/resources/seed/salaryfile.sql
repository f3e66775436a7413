-- Salary files and tax files: files, payroll groups, persons, calculation rows, history, structures, tax files
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', '管理员');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', '总部'), (101, 'ORG2', '分部');
INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1, 'CN', '中国'), (2, 'SG', '新加坡');
INSERT INTO t_hsbs_paysubject (fid, fnumber, fname) VALUES (201, 'PS1', '总部支付主体'), (202, 'PS2', '分部支付主体');
INSERT INTO t_hsas_payrollgrp (fid, fnumber, fname, forgid, fpaysubjectid, fcountryid) VALUES
 (301, 'PG01', '总部核算组', 100, 201, 1), (302, 'PG02', '分部核算组', 101, 202, 2);
INSERT INTO t_hsas_person (fid, fname, fenable, fstatus) VALUES
 (401, '张三', '1', 'C'), (402, '李四', '0', 'C'), (403, '王五', '1', 'A');
INSERT INTO t_hsas_salaryfile (fid, fnumber, fstatus, fbsed, fbsled, fpaystatus, fpersonid, forgid, fpaysubjectid,
 fpayrollgroupid, fpayrollregionid, faddtaxfilecheckbox) VALUES
 (1001, 'SF0001', 'C', '2024-01-01', '2199-12-31', '1', 401, 100, 201, 301, 1, FALSE),
 (1002, 'SF0002', 'C', '2024-01-01', '2024-03-31', '2', 402, 101, 202, 301, 2, FALSE),
 (1003, 'SF0003', 'E', '2024-01-01', '2199-12-31', '1', 403, 101, 202, 302, 2, TRUE),
 (1004, 'SF0004', 'A', '2024-02-01', NULL, '1', 401, 100, 201, 301, 1, FALSE);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fname) VALUES (501, 'TASK001', '1月核算'), (502, 'TASK002', '2月核算');
INSERT INTO t_hsas_caltable (fid, fsalaryfileid, fcaltaskid) VALUES (601, 1001, 501), (602, 1001, 502), (603, 1002, 501);
INSERT INTO t_hsas_salaryfilehis (fid, fsalaryfileid, fstatus, fiscurrentversion) VALUES
 (701, 1001, 'C', TRUE), (702, 1001, 'C', FALSE), (703, 1003, 'E', TRUE);
INSERT INTO t_hsbs_standarditem (fid, fnumber, fname) VALUES (801, 'ST01', '基本工资标准'), (802, 'ST02', '岗位工资标准');
INSERT INTO t_hsas_salarystru (fid, fsalaryfileid, fstartdate, fenddate) VALUES
 (901, 1001, '2024-01-01', '2024-06-30'), (902, 1002, '2024-01-01', NULL), (903, 1004, '2024-02-01', NULL);
INSERT INTO t_hsas_salarystruentry (fentryid, fid, fseq, fstandarditemid) VALUES
 (9011, 901, 1, 801), (9021, 902, 1, 801), (9022, 902, 2, 802), (9031, 903, 1, 801), (9032, 903, 2, 801);
INSERT INTO t_itc_taxfile (fid, fnumber, ftaxappnumber, fpersonid) VALUES
 (1101, 'TF001', 'APP01', 401), (1102, 'TF002', 'APP01', 402), (1103, 'TF003', 'APP02', 403);
INSERT INTO t_hsas_salarytaxfilerel (fid, fsalaryfileid, fpersonid, ftaxfileid, fstatus) VALUES (1301, 1004, 401, 1101, 'C');
INSERT INTO t_hsas_taxfileimport (fid, ftaxappnumber, ftaxfile, fpersonid, fsalaryfileid, fcreatorid, fmodifierid) VALUES
 (1201, 'APP01', 1101, 401, 1001, 1, 1),
 (1202, 'APP01', 1103, 402, 1002, 1, 1),
 (1203, 'APP02', 1103, 403, 1003, 1, 1),
 (1204, 'APP01', 1101, 401, 1004, 1, 1);
