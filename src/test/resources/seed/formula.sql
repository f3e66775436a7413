-- Formulas: users, countries, salary items, formula bases and their formulas.
INSERT INTO t_sec_user (fid, fname) VALUES (1, '管理员'), (2, '张三');
INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1, 'CN', '中国'), (2, 'HK', '中国香港');
INSERT INTO t_hsbs_salaryitem (fid, fnumber, fname, funiquecode, fareatype, fcountryid) VALUES
  (301, 'SI001', '基本工资', 'SI001', '1', 0), (302, 'SI002', '住房补贴', 'SI002', '2', 1);
INSERT INTO t_hsas_formulabase (fid, fnumber, fname, fareatype, fcountryid, fsalaryitemid, fstatus, fenable) VALUES
  (401, 'FB001', '基本工资公式', '1', 0, 301, 'A', '1'),
  (402, 'FB002', '住房补贴公式', '2', 1, 302, 'A', '1'),
  (403, 'FB003', '空公式', '1', 0, 301, 'A', '1');
INSERT INTO t_hsas_formula (fid, fnumber, fname, fformulabaseid, fstatus, fenable, fisdraft, foriginalexp, fdependonsitem) VALUES
  (451, 'FB001', '基本工资公式', 401, 'A', '1', FALSE, '[基本工资]*1', 'SI001'),
  (452, 'FB002', '住房补贴公式', 402, 'A', '1', TRUE, '[住房补贴]', 'SI002');
-- User 2 is editing formula base 402 and its formula 452.
INSERT INTO t_standin_datamutex (fdataobjid, fgroupid, fentitykey, fuserid) VALUES
  ('402', 'modify', 'hsas_formulabase', 2), ('452', 'modify', 'hsas_formula', 2);
