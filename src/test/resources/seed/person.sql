-- persons, bank cards and positions
insert into t_sec_user (fid, fnumber, fname, fphone, femail, fidcard) values
 (1, 'admin', 'Admin', '', '', ''),
 (11, 'E001', '张三', '13800000001', 'zhangsan@corp.com', '110105199001011232'),
 (12, 'E900', '周九', '13900000009', 'zhoujiu@corp.com', '11010519491231002X');
insert into t_hbss_credentialstype (fid, fnumber, fname) values (401, 'IDCARD', '居民身份证'), (402, '1020_S', '护照');
insert into t_haos_adminorghr (fid, fnumber, fname) values (11, 'D01', '研发部'), (12, 'D02', '销售部');
insert into t_hbss_position (fid, fnumber, fname, fadminorgid) values (21, 'P01', '开发工程师', 11), (22, 'P02', '销售代表', 12);
insert into t_hbjm_jobscm (fid, fnumber, fname) values (51, 'JS1', '技术序列'), (52, 'JS2', '管理序列');
insert into t_hbjm_jobhr (fid, fnumber, fname, fjobscmid) values (41, 'J01', '工程师', 51);
insert into t_hbjm_joblevel (fid, fnumber, fname, fjobscmid) values (42, 'L1', '初级', 51), (43, 'L9', '总监', 52);
insert into t_hbjm_jobgrade (fid, fnumber, fname, fjobscmid) values (44, 'G1', '一等', 51);
insert into t_org_org (fid, fnumber, fname) values (61, 'BU1', '总公司');
insert into t_hbss_laborreltype (fid, fnumber, fname) values (71, 'LT1', '正式'), (73, 'LT2', '实习');
insert into t_hbss_laborrelstatus (fid, fnumber, fname, flaborreltypeid) values (72, 'LS1', '在职', 71);
insert into t_hsbs_cardpurpose (fid, fnumber, fname) values (81, 'CP1', '工资卡'), (82, 'CP2', '报销卡');
insert into t_bd_bebank (fid, fnumber, fname) values (91, 'B01', '工商银行');
insert into t_bd_currency (fid, fnumber, fname) values (95, 'CNY', '人民币');

insert into t_hsas_person (fid, fname, fempnumber, fphone, fperemail, fcredentialstypeid, fcredentialsnumber, fbirthday, fstatus, fenable, fempposinfoid, fempposinfoentid) values
 (1001, '张三', 'E001', '13800000001', 'zhangsan@corp.com', 401, '110105199001011232', '1990-01-01 00:00:00', 'C', '1', 3001, 3101),
 (1002, '李四', 'E002', '13800000002', 'lisi@corp.com', 401, '11010519491231002X', '1992-05-05 00:00:00', 'A', '1', 3003, 3103),
 (1003, '王五', 'E003', '', '', 0, '', '1995-03-03 00:00:00', 'C', '0', 0, 0),
 (1004, '赵六', 'E004', '', '', 0, '', '1988-08-08 00:00:00', 'C', '1', 0, 0);
insert into t_hsas_personalinfo (fid, fpersonid, fbirthday, fjoincompanydate, fbeginservicedate, fphone, fperemail, fstatus) values
 (1201, 1001, '1990-01-01 00:00:00', '2015-01-01 00:00:00', '2012-07-01 00:00:00', '13800000001', 'zhangsan@corp.com', 'A'),
 (1202, 1002, '1992-05-05 00:00:00', '2020-01-01 00:00:00', '2016-07-01 00:00:00', '', '', 'A');
insert into t_hsas_empposinfo (fid, fpersonid, fnumber, fisprimary, fstatus, fposstartdate, fposenddate, fadminorgid, fpositionid) values
 (3001, 1001, 'EP001', true, 'C', '2015-01-01 00:00:00', null, 11, 21),
 (3002, 1001, 'EP002', false, 'C', '2018-01-01 00:00:00', null, 12, 22),
 (3003, 1002, 'EP003', true, 'A', '2020-01-01 00:00:00', null, 11, 21),
 (3004, 1001, 'EP004', true, 'C', '2010-01-01 00:00:00', '2014-12-31 00:00:00', 11, 21),
 (3005, 1001, 'EP005', false, 'C', '2019-01-01 00:00:00', null, 12, 22);
insert into t_hsas_empposinfoent (fid, fempposinfoid, fpersonid, fnumber, fentryseq, fjobid, fjobscmid, forgid, flaborreltypeid, flaborrelstatusid, fstatus) values
 (3101, 3001, 1001, 'EPE1', 1, 41, 51, 61, 71, 72, 'C'),
 (3102, 3002, 1001, 'EPE2', 1, 41, 51, 61, 71, 72, 'C'),
 (3103, 3003, 1002, 'EPE3', 1, 41, 51, 61, 71, 72, 'A'),
 (3104, 3004, 1001, 'EPE4', 1, 41, 51, 61, 71, 72, 'C'),
 (3105, 3005, 1001, 'EPE5', 1, 41, 51, 61, 71, 72, 'C');
insert into t_hsas_empposinfohis (fid, fboid, fpersonid, fisprimary, fbsed, fbsled, fdatastatus) values
 (3901, 3001, 1001, true, '2015-01-01 00:00:00', '2999-12-31 00:00:00', '1'),
 (3902, 3005, 1001, false, '2019-01-01 00:00:00', '2999-12-31 00:00:00', '1');
insert into t_hsas_empposinfoenthis (fid, fboid, fempposinfoid, fbsed, fbsled, fdatastatus) values
 (3911, 3101, 3001, '2015-01-01 00:00:00', '2999-12-31 00:00:00', '1'),
 (3912, 3105, 3005, '2019-01-01 00:00:00', '2999-12-31 00:00:00', '1');
insert into t_hsas_salaryfile (fid, fnumber, fpersonid, fempposinfoid) values (7001, 'SF001', 1004, 0), (7002, 'SF002', 1001, 3001);
insert into t_hsas_empposorgrel (fid, fsalaryfileid, fempposinfoid) values (7101, 7002, 3002);
insert into t_hsas_caltable (fid, fpersonid) values (8001, 1004);
insert into t_hsas_perbankcard (fid, fpersonid, fbankdepositid, fusername, fbankcardnum, fcardpurposeid, fmainaccount, fcurrencyid, fstatus) values
 (5001, 1001, 91, '张三', '6222000000000001', 81, true, 95, 'A'),
 (5002, 1001, 91, '张三', '6222000000000002', 81, false, 95, 'A');
insert into t_hsas_perprotitle (fid, fpersonid, fname, fstatus) values (6001, 1001, '工程师', 'A'), (6002, 1004, '会计师', 'A'), (6004, 1004, '经济师', 'A');
insert into t_hsas_perocpqual (fid, fpersonid, fname, fstatus) values (6101, 1001, '电工证', 'A');
insert into t_hsas_perpractqual (fid, fpersonid, fname, fstatus) values (6201, 1001, '律师执业证', 'A');
