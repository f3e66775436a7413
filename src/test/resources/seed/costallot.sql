-- Cost allocation: persons, calc records, allot details, bills, templates and scopes.
INSERT INTO t_hsas_person (fid, fname, fempnumber) VALUES (101, '张三', 'E001'), (102, '李四', 'E002'), (103, '王五', 'E003');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'ORG01', '总部');
INSERT INTO t_hsas_caltable (fid, fallotstatus) VALUES (501, 'B'), (502, 'B'), (503, 'B'), (504, 'B');
INSERT INTO t_hsas_allotsumdim (fid, fnumber, fname) VALUES (21, 'costcenter', '成本中心'), (22, 'salaryitem', '薪酬项目'), (23, 'dept', '部门');
INSERT INTO t_hsas_allottpl (fid, fnumber, fname, fstatus, fenable) VALUES (11, 'TPL01', '标准模板', 'C', '1'), (12, 'TPL02', '草稿模板', 'A', '2'), (13, 'TPL03', '重复模板', 'A', '2');
INSERT INTO t_hsas_allottplentry (fentryid, fid, fseq, fasumdimid, fbsumdimid) VALUES (111, 11, 1, 21, 22), (112, 11, 2, 21, 23),
  (131, 13, 1, 21, 22), (132, 13, 2, 22, 21), (133, 13, 3, 22, 21), (134, 13, 4, 23, 23);
INSERT INTO t_haos_adminorghr (fid, fnumber, fname) VALUES (41, 'AD01', '财务部'), (42, 'AD02', '人事部');
INSERT INTO t_hsas_allottplscope (fid, fstatus, fenable, fadminorgid, fallottplid) VALUES
  (31, 'C', '1', 41, 11), (32, 'C', '0', 42, 11), (33, 'A', '1', 41, 12);
INSERT INTO t_hsas_allotbill (fid, fbillno, fbillstatus, ffinancingstatus, ffinaccountstatus, forgid, fallottplid, ftotalamount) VALUES
  (2001, 'FPD-001', 'A', 'B', 'B', 1, 11, 300), (2002, 'FPD-002', 'A', 'B', 'B', 1, 11, 80);
INSERT INTO t_hsas_allotdetail (fid, fpersonid, fcaltableid, forgid, fallottplid, famount, fallotbillstatus, fallotbill, fallotid, fallotbillfeedback) VALUES
  (1001, 101, 501, 1, 11, 100, 'A', '', 0, ''),
  (1002, 101, 501, 1, 11, 50, 'A', '', 0, ''),
  (1003, 102, 502, 1, 12, 200, 'A', '', 0, ''),
  (1004, 103, 503, 1, 11, 300, 'B', 'FPD-001', 2001, '已记账'),
  (1005, 103, 503, 1, 11, 20, 'A', '', 0, ''),
  (1006, 102, 504, 1, 11, 80, 'B', 'FPD-002', 2002, '已记账');
