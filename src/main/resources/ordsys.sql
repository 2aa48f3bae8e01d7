-- The repository tables of the DICOM stored procedures (H2 in Oracle mode); safe to run at every
-- start.
create schema if not exists ORDSYS;
create table if not exists ORDSYS.ORDDCM_CT_VLD_MSG (SOP_INSTANCE_UID varchar(64),
  RULE_NAME varchar(256), MESSAGE varchar(4000), MSG_TYPE varchar(32), MSG_TIME timestamp,
  USER_NAME varchar(128));
create table if not exists ORDSYS.ORDDCM_CT_ITEMS (TEMPLATE_NAME varchar(256), TAG varchar(8),
  ITEM_TYPE int, ITEM_VALUE varchar(4000));
create table if not exists ORDSYS.ORDDCM_CT_CODES (CODE_VALUE varchar(64),
  CODING_SCHEME varchar(64), CODE_MEANING varchar(256));
create table if not exists ORDSYS.ORDDCM_CT_VOI_DOMAIN (VOI_NAME varchar(256),
  DOMAIN_NAME varchar(256));
create table if not exists ORDSYS.ORDDCM_CT_IDENTICAL_DOCS (DOC_UID varchar(64));
create table if not exists ORDSYS.ORDDCM_CT_ITEM_RELS (PARENT_ITEM varchar(256),
  CHILD_ITEM varchar(256), REL_TYPE varchar(64));
create table if not exists ORDSYS.ORDDCM_CT_ID_CODES (CODE_ID varchar(64));
create table if not exists ORDSYS.ORDDCM_CT_ID_SNOMED (CODE_ID varchar(64));
create table if not exists ORDSYS.ORDDCM_DOCUMENTS (DOC_NAME varchar(256) primary key,
  DOC_CONTENT clob);
