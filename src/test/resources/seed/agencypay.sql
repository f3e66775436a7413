-- Agency pay bills and pay details.
-- Pay states: 0 no detail, 1 unpaid, 2 bill created, 3 paying, 4 paid; agency pay state: 0 none, 1 generated.
insert into t_org_org (fid, fnumber, fname) values (100, 'HQ', '总部'), (200, 'BR', '分部');
insert into t_sec_user (fid, fnumber, fname) values (1, 'admin', '管理员');
insert into t_bd_currency (fid, fnumber, fname) values (1, 'CNY', '人民币'), (2, 'USD', '美元');
insert into t_hsbs_paysubject (fid, fnumber, fname) values (50, 'PS01', '工资发放'), (60, 'PS02', '奖金发放');
insert into t_hsbs_paysubjecthis (fid, fboid, fcashintergration) values (501, 50, true), (502, 50, true), (601, 60, false);
insert into t_hsbs_paysubjectpayorg (fentryid, fid, fseq, fisdefault, fagentpayorgid) values
  (5011, 501, 1, false, 200), (5012, 501, 2, true, 100), (6011, 601, 1, true, 200);
insert into t_hsas_personhis (fid, fname, fempnumber) values (301, '张三', 'E001'), (302, '李四', 'E002'), (303, '王五', 'E003');
insert into t_hsbs_salaryitem (fid, fnumber, fname) values (701, 'SI01', '实发工资');
-- Result rows: 801-803 free details, 811/812 in bill 1001, 821/822 in bill 1002, 831 in bill 1003, 841 in bill 1004.
insert into t_hsas_caltable (fid, fpaystate) values
  (801, '1'), (802, '1'), (803, '1'), (811, '2'), (812, '2'), (821, '3'), (822, '3'), (831, '4'), (841, '2');
insert into t_hsas_paydetail (fid, forgid, fpaycurrencyid, fpaysubjecthisid, fpersonhisid, fsalaryitemid, fcaltableid,
  fpaystate, fagencypaystate, fagencypaybillid, fonholdstatus) values
  (901, 100, 1, 501, 301, 701, 801, '1', '0', 0, ''),
  (902, 100, 2, 501, 302, 701, 802, '1', '0', 0, '1'),
  (903, 200, 1, 601, 303, 701, 803, '1', '0', 0, ''),
  (904, 200, 1, 601, 303, 701, 803, '1', '0', 0, '2'),
  (911, 100, 1, 501, 301, 701, 811, '1', '1', 1001, ''),
  (912, 100, 1, 501, 302, 701, 812, '1', '1', 1001, ''),
  (921, 100, 1, 501, 301, 701, 821, '3', '1', 1002, ''),
  (922, 100, 1, 501, 302, 701, 822, '3', '1', 1002, ''),
  (931, 200, 1, 601, 303, 701, 831, '4', '1', 1003, ''),
  (941, 200, 1, 601, 303, 701, 841, '1', '1', 1004, '');
insert into t_hsas_agencypaybill (fid, fbillno, fbillname, fbillstatus, forgid, fcreatorid, ftotalcount, funpaycount) values
  (1001, 'DF-0001', '总部代发单DF-0001', 'A', 100, 1, 2, 2),
  (1002, 'DF-0002', '总部代发单DF-0002', 'B', 100, 1, 2, 2),
  (1003, 'DF-0003', '分部代发单DF-0003', 'B', 200, 1, 1, 1),
  (1004, 'DF-0004', '分部代发单DF-0004', 'A', 200, 1, 1, 1);
insert into t_hsas_agencypayent (fentryid, fid, fseq, fpaydetailid, fpersonvid, fpaysubjectvid, fagentpayorgid, foperatorid) values
  (10011, 1001, 1, 911, 301, 501, 100, 1), (10012, 1001, 2, 912, 302, 501, 100, 1),
  (10021, 1002, 1, 921, 301, 501, 100, 1), (10022, 1002, 2, 922, 302, 501, 100, 1),
  (10031, 1003, 1, 931, 303, 601, 200, 1), (10041, 1004, 1, 941, 303, 601, 200, 1);
-- Page p2 of the pay-subject dialog: pay subject 50 goes to its version 502.
insert into t_standin_appcache (fregion, fkey, fvalue) values ('p2', 'paySubjectAndHisMap', '"{\"50\":\"502\"}"');
