-- Salary-file sub-tables: pay settings, cost allocation, regular items, structures, organisation records
INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1, 'CN', '中国'), (2, 'HK', '中国香港');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', '总部'), (101, 'ORG2', '分部');
-- user 1 may work on org 100 only
INSERT INTO t_sec_user (fid, fnumber, fname, fissuperuser) VALUES (1, 'u1', '操作员', FALSE), (2, 'admin', '管理员', TRUE);
INSERT INTO t_perm_userorg (fid, fuserid, forgid) VALUES (1, 1, 100);
INSERT INTO t_hsbs_datatype (fid, fnumber, fname) VALUES (1020, '1020_S', '金额'), (1010, '1010_S', '数值');
INSERT INTO t_hsbs_struinscategory (fid, fnumber, fname) VALUES (1010, 'C01', '个人收入'), (1020, 'C02', '个人扣减'), (1030, 'C03', '公司缴纳');
INSERT INTO t_hsbs_struinstag (fid, fnumber, fstruinscategoryl2id) VALUES (601, 'T01', 1010), (602, 'T02', 1020), (603, 'T03', 1030);
INSERT INTO t_hsbs_salaryitem (fid, fnumber, fname, fdatatypeid, fareatype, fcountryid, fenable, fisfixeditem, fstruinstagid) VALUES
 (501, 'SI001', '基本工资', 1020, '1', 0, '1', '1', 601),
 (502, 'SI002', '岗位津贴', 1020, '1', 0, '1', '0', 602),
 (503, 'SI003', '港澳补贴', 1020, '2', 2, '1', '1', 601),
 (504, 'SI004', '停用项目', 1020, '1', 0, '0', '1', 601),
 (505, 'SI005', '出勤天数', 1010, '1', 0, '1', '1', 601),
 (506, 'SI006', '公司社保', 1020, '1', 0, '1', '1', 603);
INSERT INTO t_hsas_calrule (fid, fnumber, fname) VALUES (401, 'CR01', '月薪规则'), (402, 'CR02', '固定期间规则');
INSERT INTO t_hsas_calrulehis (fid, fbo, fnumber) VALUES (411, 401, 'CR01'), (412, 402, 'CR02');
INSERT INTO t_hsas_calruleitemhis (fentryid, fid, fseq, fsalaryitemid, fispayoutitem) VALUES
 (4111, 411, 1, 501, TRUE), (4112, 411, 2, 502, FALSE), (4121, 412, 1, 502, TRUE);
INSERT INTO t_hsas_payrollgrp (fid, fnumber, fname, fcountryid, fisallownofixedperiod) VALUES
 (301, 'PG01', '中国核算组', 1, TRUE), (302, 'PG02', '香港核算组', 2, FALSE);
INSERT INTO t_hsas_payrollgrpentry (fentryid, fid, fseq, fcalruleid) VALUES (3011, 301, 1, 401), (3021, 302, 1, 401);
INSERT INTO t_hsas_payrollgrpfixedentry (fentryid, fid, fseq, ffixedcalruleid) VALUES (3012, 301, 1, 402);
INSERT INTO t_hsas_person (fid, fname) VALUES (701, '张三'), (702, '李四'), (703, '王五');
INSERT INTO t_haos_adminorghr (fid, fnumber, fname) VALUES (1701, 'AO1', '财务部'), (1702, 'AO2', '人事部');
INSERT INTO t_hbss_empgroup (fid, fnumber, fname) VALUES (1801, 'EG1', '正式员工'), (1802, 'EG2', '实习生');
INSERT INTO t_hsas_salaryfile (fid, fnumber, fpersonid, forgid, fpayrollgroupid, fadminorgid, fempgroupid) VALUES
 (201, 'SF001', 701, 100, 301, 1701, 1801),
 (202, 'SF002', 702, 100, 302, 1701, 1801),
 (203, 'SF003', 703, 101, 301, 1701, 1801);
INSERT INTO t_hsbs_accountrelation (fid, fnumber, fname) VALUES (801, 'AR1', '本人'), (802, 'AR2', '配偶');
INSERT INTO t_bd_bebank (fid, fnumber, fname) VALUES (811, 'B01', '工商银行'), (812, 'B02', '建设银行');
INSERT INTO t_hsas_perbankcard (fid, fpersonid, fbankdepositid, fusername, fbankcardnum, faccountrelationid) VALUES
 (901, 701, 811, '张三', '6222001', 801);
-- pay-setting versions of bo 1001 (file SF001) and a pending one (file SF002)
INSERT INTO t_hsas_paysetting (fid, fbo, fbsed, fbsled, fdatastatus, fstatus, fmasterid, fsalaryfileid) VALUES
 (1001, 1001, '2023-01-01', '2023-06-30', '2', 'C', 1001, 201),
 (1002, 1001, '2023-07-01', '2199-12-31', '1', 'C', 1001, 201),
 (1003, 1003, '2025-01-01', '2199-12-31', '0', 'A', 1003, 202);
INSERT INTO t_hsas_paysettingentry (fentryid, fid, fseq, fsalaryitemid, fpayrate, fpaytype) VALUES
 (10011, 1001, 1, 501, 100, '2'), (10021, 1002, 1, 501, 100, '2'), (10031, 1003, 1, 502, 100, '2');
INSERT INTO t_hsas_paysetting_m (fid, fbo, fbsed, fbsled, fsalaryfileid) VALUES
 (1101, 1001, '2024-01-01', '2199-12-31', 201),
 (1102, 1001, '2023-03-01', '2199-12-31', 201);
INSERT INTO t_hsas_paysettingentry_m (fentryid, fid, fseq, fsalaryitemid, fpayrate, fpaytype, fsocialreltypeidid, freceivername, fbankaccount, fbebankid) VALUES
 (11011, 1101, 1, 501, 60, '1', 801, '张三', '6222001', 811),
 (11012, 1101, 2, 501, 40, '2', 0, '', '', 0),
 (11021, 1102, 1, 501, 100, '2', 0, '', '', 0);
-- cost allocation
INSERT INTO t_hsas_costallot (fid, fstatus, fmasterid, fsalaryfileid) VALUES (1201, 'C', 1201, 201), (1202, 'A', 1202, 202);
INSERT INTO t_hsas_costallotentry (fentryid, fid, fseq, fsalaryitemid, fisrevealdetail, fallotrate, fallotamount) VALUES
 (12011, 1201, 1, 501, FALSE, 60, 0), (12012, 1201, 2, 501, FALSE, 40, 0),
 (12021, 1202, 1, 501, FALSE, 50, 0), (12022, 1202, 2, 0, TRUE, 0, 0);
-- regular items
INSERT INTO t_hsbs_standarditem (fid, fnumber, fname) VALUES (1401, 'ST01', '交通补贴'), (1402, 'ST02', '餐费扣款');
INSERT INTO t_hsas_regularitem (fid, fsalaryfileid, fstandarditemid, fstartdate, fenddate) VALUES
 (1301, 201, 1401, '2023-01-01', '2023-12-31'),
 (1302, 201, 1402, '2023-01-01', '2023-12-31'),
 (1303, 202, 1401, '2024-01-01', '2024-12-31');
INSERT INTO t_hsas_regularitemhis (fid, fbo, fsalaryfileid, fstandarditemid, fstartdate, fenddate) VALUES
 (1351, 1301, 201, 1401, '2023-06-01', '2024-06-30');
-- salary structures
INSERT INTO t_hsbs_calfrequency (fid, fnumber, fname, fcountryid) VALUES (1601, 'M', '月', 0), (1602, 'HKM', '香港月', 2);
INSERT INTO t_hsas_salarystru (fid, fstatus, fmasterid, fsalaryfileid) VALUES (1501, 'A', 1501, 201), (1502, 'C', 1502, 202);
INSERT INTO t_hsas_salarystruentry (fentryid, fid, fseq, fsalaryitemid, famount, fsalarygrade, fcalfrequencyid) VALUES
 (15011, 1501, 1, 501, 8000, 'P3', 1601), (15021, 1502, 1, 501, 9000, 'P4', 1601);
-- organisation records
INSERT INTO t_hsas_empposorgrel (fid, fsalaryfileid, fadminorgid, fempgroupid) VALUES (1901, 201, 1702, 1802), (1902, 202, 1702, 1802);
