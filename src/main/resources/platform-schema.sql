-- DDL of the platform store (H2). The store stand-in (kd.bos.orm.EntityStore) runs this file once when it first opens a
-- database. Format: plain SQL statements, each ending with ';' at the end of a line; lines starting with '--' are
-- comments. Use CREATE ... IF NOT EXISTS (a file database is opened again on every start). Columns are 'f' + field name;
-- JSON/long text columns are VARCHAR without length. Every table that backs an entity must also be listed in
-- platform-entities.txt. Other helpers append their tables at the end.

CREATE TABLE IF NOT EXISTS t_sec_user (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_iscx_job_mutex (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_isc_database_link (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100),
	furl VARCHAR(500),
	fusername VARCHAR(100),
	fpassword VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_iscx_connector (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(30),
	fname VARCHAR(100),
	ftype VARCHAR(50),
	fconnection BIGINT,
	fremark VARCHAR(255),
	fcreator BIGINT,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_iscx_resource (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100),
	ftype VARCHAR(50),
	fdetails VARCHAR,
	fscope VARCHAR(100),
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_iscx_data_flow (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_iscx_data_flow_trigger (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100),
	fevent_type VARCHAR(50),
	fenable BOOLEAN DEFAULT FALSE,
	fjob_mutex BIGINT,
	fevent_model BIGINT,
	fpriority INT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_iscx_data_flow_define (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fdata_flow BIGINT,
	fdata_flow_trigger BIGINT,
	fversion INT DEFAULT 0,
	fdefine_json_tag VARCHAR,
	ffailed_notice BIGINT,
	fsuccess_notice BIGINT,
	fmax_threads INT DEFAULT 1,
	flog_level VARCHAR(20),
	fwork_area_size INT DEFAULT 0,
	fjob_mutex BIGINT,
	fmax_retry_times INT DEFAULT 0,
	fretry_interval VARCHAR(255),
	fcheckpoint INT DEFAULT 0,
	fstart_mq_topic BIGINT,
	fend_mq_topic BIGINT,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_iscx_datax_stream (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(100),
	fdata_flow_def BIGINT,
	fdata_flow_trigger BIGINT,
	fstate CHAR(1),
	fparams_tag VARCHAR,
	fcontext VARCHAR(100),
	fcontext_tag VARCHAR,
	fdebug VARCHAR,
	fexecute_count INT DEFAULT 0 NOT NULL,
	fexecute_time DECIMAL(19,2) DEFAULT 0,
	fstart_time TIMESTAMP,
	fhost VARCHAR(50),
	fcreator BIGINT,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_iscx_data_stream_log (
	fid BIGINT PRIMARY KEY,
	fdata_stream BIGINT,
	ftime TIMESTAMP,
	fhost VARCHAR(50),
	fnode VARCHAR(50),
	fnode_title VARCHAR(255),
	fdata VARCHAR(80),
	fdata_tag VARCHAR,
	ferror VARCHAR(120),
	ferror_tag VARCHAR,
	ftask_type VARCHAR(50),
	ftask_context VARCHAR(80),
	ftask_context_tag VARCHAR
);

CREATE TABLE IF NOT EXISTS t_iscx_data_stream_trace (
	fid BIGINT PRIMARY KEY,
	fdata_stream BIGINT,
	fstate VARCHAR(20),
	ftype VARCHAR(50),
	ftime TIMESTAMP,
	fdata VARCHAR(80),
	fdata_tag VARCHAR
);

CREATE TABLE IF NOT EXISTS t_isc_event_binding (
	fid BIGINT PRIMARY KEY,
	fisc_hub VARCHAR(50),
	fdatabase_link BIGINT,
	ftrigger_type VARCHAR(50),
	ftrigger_id BIGINT,
	fentity VARCHAR(100),
	fevent VARCHAR(100),
	frequires VARCHAR
);

CREATE TABLE IF NOT EXISTS t_isc_web_api (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100),
	fdatabase_link BIGINT,
	fmethod VARCHAR(10),
	fpath VARCHAR(500),
	freq_body_root_type VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_isc_mq_topic (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100)
);
