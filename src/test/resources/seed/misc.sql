-- Proration rules and tasks, report settings, the data key, report views, collaboration groups, pay holds
INSERT INTO t_sec_user (fid, fnumber, fname, fissuperuser) VALUES (1, 'admin', '管理员', TRUE), (7, 'u7', '薪资专员', FALSE);
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG01', '总部'), (101, 'ORG02', '分部');
INSERT INTO t_haos_adminorghr (fid, fnumber, fname, fparentid) VALUES (200, 'AD01', '人力部', 0), (201, 'AD02', '薪酬组', 200);
INSERT INTO t_hbss_empgroup (fid, fnumber, fname) VALUES (300, 'EG01', '正式员工'), (301, 'EG02', '实习生');
INSERT INTO t_hsas_person (fid, fname, fempnumber) VALUES (501, '张三', 'E001'), (502, '李四', 'E002'), (503, '王五', 'E003');
INSERT INTO t_hsas_salaryfile (fid, fnumber, fstatus, fpersonid, forgid, fadminorgid, fempgroupid) VALUES
  (601, 'SF001', 'C', 501, 100, 200, 300), (602, 'SF002', 'C', 502, 100, 200, 300), (603, 'SF003', 'A', 503, 101, 200, 300),
  (604, 'SF004', 'C', 503, 100, 201, 301);
-- user 7 may work on org 100, admin org 200 (with its sub-org 201) and employee group 300
INSERT INTO t_perm_userorg (fid, fuserid, forgid) VALUES (3001, 7, 100);
INSERT INTO t_perm_useradminorg (fid, fuserid, fadminorgid) VALUES (3011, 7, 200);
INSERT INTO t_perm_userempgroup (fid, fuserid, fempgroupid) VALUES (3021, 7, 300);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fname) VALUES (1001, 'CT001', '6月核算'), (1002, 'CT002', '7月核算');

-- proration: scheme versions and position versions end on their last day (bsed <= d <= bsled)
INSERT INTO t_hsas_prorationsch (fid, fnumber, fname, fstatus, fprorationtype) VALUES (701, 'PS01', '按日折算', 'C', '2');
INSERT INTO t_hsas_prorationschhis (fid, fnumber, fboid, fprorationtype, fbsed, fbsled, fdatastatus) VALUES
  (711, 'PS01', 701, '1', '2023-01-01', '2023-03-31', '2'), (712, 'PS01', 701, '2', '2023-04-01', '2999-12-31', '1');
INSERT INTO t_hsas_empposorgrel (fid, fsalaryfileid) VALUES (801, 601), (802, 602);
INSERT INTO t_hsas_empposorgrelhis (fid, fboid, fsalaryfileid, fbsed, fbsled, fdatastatus) VALUES
  (811, 801, 601, '2023-01-01', '2023-03-31', '2'), (812, 801, 601, '2023-04-01', '2999-12-31', '1'),
  (813, 802, 602, '2023-01-01', '2999-12-31', '-1');
INSERT INTO t_hsas_empposorgrelentryhis (fid, fempposorgrelid, fbsed, fbsled, fdatastatus) VALUES
  (821, 801, '2023-01-01', '2023-03-31', '2'), (822, 801, '2023-04-01', '2999-12-31', '1');
INSERT INTO t_hsas_prorationtask (fid, fnumber, fstatus, fsalaryfileid, fpersonid, fprorationdate, fprorationschid) VALUES
  (901, 'PT001', 'A', 601, 501, '2023-03-31', 701), (902, 'PT002', 'A', 602, 502, '2023-05-10', 701),
  (903, 'PT003', 'A', 603, 501, '2023-05-10', 701), (904, 'PT004', 'A', 604, 503, '2023-05-10', 701);
INSERT INTO t_hsas_prorationtask_caltask (fid, fbasedataid) VALUES (902, 1001);

-- proration rules: formulas on the two fixed proration items and on another item
INSERT INTO t_hsbs_salaryitem (fid, fnumber, fname) VALUES
  (2001, 'SI_DENOMINATOR', '分段折算分母'), (2002, 'SI_NUMERATOR', '分段折算分子'), (2003, 'SI_BASE', '基本工资');
INSERT INTO t_hsas_formulabase (fid, fnumber, fname, fsalaryitemid) VALUES
  (2101, 'FB01', '分母公式', 2001), (2102, 'FB02', '分子公式', 2002), (2103, 'FB03', '基本工资公式', 2003);
INSERT INTO t_hsas_prorationrule (fid, fnumber, fname, fnumeratorid, fdenominatorid) VALUES
  (2201, 'PR01', '按日折算规则', 2102, 2101), (2202, 'PR02', '公式颠倒', 2101, 2103), (2203, 'PR03', '未设公式', 0, 0);

-- report settings, data key, report views
INSERT INTO t_hsas_salaryrptdisplayscheme (fid, fnumber, fname) VALUES (1701, 'DS01', '默认展示方案'), (1702, 'DS02', '部门展示方案');
INSERT INTO t_hsas_salaryrptshowset (fid, fnumber, fname, fenable) VALUES (1801, 'RS01', '薪资明细表', '0'), (1802, 'RS02', '薪资汇总表', '1');
INSERT INTO t_hsas_secretkeyset (fid, ftextfield_secret) VALUES (1301, 'k3y-2023');
INSERT INTO t_hsas_calschemeview (fid, fnumber, fname, fstatus) VALUES
  (1401, 'V01', '视图一', 'A'), (1402, 'V02', '排序过多', 'A'), (1403, 'V03', '列宽过小', 'A'), (1404, 'V04', '优先级重复', 'A');
INSERT INTO t_hsas_calschemeviewcol (fentryid, fid, fseq, fsortpriority, fsort, fcolumnwidth) VALUES
  (14011, 1401, 1, '1', '1', 100), (14012, 1401, 2, '0', '0', 10), (14013, 1401, 3, '2', '2', 500),
  (14021, 1402, 1, '1', '1', 80), (14022, 1402, 2, '2', '1', 80), (14023, 1402, 3, '3', '1', 80),
  (14024, 1402, 4, '4', '2', 80), (14025, 1402, 5, '5', '2', 80), (14026, 1402, 6, '6', '2', 80),
  (14031, 1403, 1, '1', '1', 5), (14041, 1404, 1, '1', '1', 80), (14042, 1404, 2, '1', '2', 80);

-- collaboration act groups
INSERT INTO t_hsas_payrollact (fid, fnumber, fname, falias, fismustfieldmap) VALUES
  (1501, 'ACT01', '外部数据采集', '数据采集', TRUE), (1502, 'ACT02', '薪资核算', '核算', FALSE);
INSERT INTO t_hsas_fieldmap (fid, fnumber, fname) VALUES (1551, 'FM01', '采集字段映射');
INSERT INTO t_hsas_payrollactgrp (fid, fnumber, fname) VALUES (1601, 'G01', '标准核算组'), (1602, 'G02', '缺映射核算组'), (1603, 'G03', '仅核算组');
INSERT INTO t_hsas_payrollactgrpent (fentryid, fid, fseq, fpayrollactid, ffieldmapid) VALUES
  (16011, 1601, 1, 1501, 1551), (16012, 1601, 2, 1502, 0), (16021, 1602, 1, 1501, 0), (16031, 1603, 1, 1502, 0);

-- pay holds (status 0 save, 1 released, 2 on hold, 3 to pay, 4 stopped) and the calc records they hold
INSERT INTO t_hsas_caltable (fid, fpersonid, fsalaryfileid, fcaltaskid, fcalstate, fpaystate) VALUES
  (1201, 502, 602, 1001, 1, '1'), (1202, 501, 601, 1002, 1, '4');
INSERT INTO t_hsas_onholdbill (fid, fbillno, fstatus, fcaltableid, fcaltaskid, fpersonid, fsalaryfileid, fstartdate, fenddate, fmsgstatus) VALUES
  (1101, 'OH01', '0', 0, 0, 501, 601, '2023-06-01', '2023-06-30', '3'),
  (1102, 'OH02', '2', 1201, 1001, 502, 602, '2023-06-01', '2023-06-30', '4'),
  (1103, 'OH03', '0', 1202, 1002, 501, 601, '2023-07-01', '2023-07-31', '1'),
  (1104, 'OH04', '0', 0, 0, 502, 602, '2023-07-10', '2023-07-20', '0'),
  (1105, 'OH05', '2', 0, 0, 502, 602, '2023-07-01', '2023-07-31', '3'),
  (1106, 'OH06', '4', 0, 0, 503, 603, '2023-05-01', '2023-05-31', '3'),
  (1107, 'OH07', '1', 1201, 1001, 502, 602, '2023-04-01', '2023-04-30', '4');
