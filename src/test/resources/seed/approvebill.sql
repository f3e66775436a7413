-- Approval bills: one task (500) with result rows (hsas_caltable) and three bills.
-- calstate: 4 audited, 5 waiting for approval, 6 in approval, 8 approval not passed; onholdstatus 4 = stop pay.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG01', 'Org A');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'Admin');
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fname, forgid) VALUES (500, 'T001', '2026-11 payroll', 100);
INSERT INTO t_hsas_person (fid, fname, fempnumber) VALUES (301, 'Ann', 'E301'), (302, 'Bob', 'E302'), (303, 'Cai', 'E303'),
  (304, 'Dan', 'E304'), (305, 'Eve', 'E305');
INSERT INTO t_hsas_salaryfile (fid, fnumber, fpersonid) VALUES (401, 'F401', 301), (402, 'F402', 302), (403, 'F403', 303),
  (404, 'F404', 304), (405, 'F405', 305);
-- 1001, 1002 audited; 1003 audited but stopped; 1004 a proration child of 1001; 1005 not passed in bill 2001, 1009 its child.
-- 1006, 1007 waiting in bill 2002 (approvestatus A); 1008 in approval in bill 2003 (approvestatus C).
INSERT INTO t_hsas_caltable (fid, forgid, fpersonid, fsalaryfileid, fcaltaskid, fcalstate, fonholdstatus, fcalmainid) VALUES
  (1001, 100, 301, 401, 500, 4, '', 0), (1002, 100, 302, 402, 500, 4, '', 0), (1003, 100, 303, 403, 500, 4, '4', 0),
  (1004, 100, 301, 401, 500, 4, '', 1001), (1005, 100, 302, 402, 500, 8, '', 0),
  (1006, 100, 304, 404, 500, 5, '', 0), (1007, 100, 305, 405, 500, 5, '', 0), (1008, 100, 303, 403, 500, 6, '', 0),
  (1009, 100, 302, 402, 500, 8, '', 1005);
INSERT INTO t_hsas_approvebill (fid, fbillno, fbillname, forgid, fcaltaskid, fbillstatus, fapprovestatus) VALUES
  (2001, 'APPROVEBILL-1', 'first', 100, 500, 'C', 'E'),
  (2002, 'APPROVEBILL-2', 'second', 100, 500, 'A', 'A'),
  (2003, 'APPROVEBILL-3', 'third', 100, 500, 'B', 'C');
INSERT INTO t_hsas_approvebillent (fentryid, fid, fseq, fcaltableid, fauditstatus) VALUES
  (20011, 2001, 1, 1005, '1'), (20021, 2002, 1, 1006, '1'), (20022, 2002, 2, 1007, '1'), (20031, 2003, 1, 1008, '1');
-- What the bill's page cached before saving: row 1001 added to the bill, rows 1006 and 1005 taken out of it.
INSERT INTO t_standin_appcache (fregion, fkey, fvalue) VALUES ('pg', 'entryCalTableIds', '[1001]'), ('pg', 'deleteCalTableIds', '[1006,1005]');
