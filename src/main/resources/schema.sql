-- Back end schema (MariaDB). The per-info tables <name>_mast, <name>_hist and
-- <name>_seq are created by HPC_InfoRegister when an info type is registered.

create table if not exists info_type (
	id varchar(7) not null,
	status tinyint not null default 2,
	name varchar(100) not null,
	title varchar(200) default null,
	emailto varchar(1000) default null,
	tabtype varchar(1) default null,
	configs text default null,
	operator varchar(7) default null,
	updated varchar(14) default null,
	primary key (id)
) ENGINE=InnoDB;

create table if not exists info_type_header (
	id varchar(7) not null,
	head_id varchar(200), head_status varchar(200), head_name varchar(200), head_contents varchar(200),
	head_file1 varchar(200), head_file2 varchar(200), head_param1 varchar(200), head_param2 varchar(200),
	head_operator varchar(200), head_updated varchar(200),
	head_var0 varchar(200), head_var1 varchar(200), head_var2 varchar(200), head_var3 varchar(200), head_var4 varchar(200),
	head_var5 varchar(200), head_var6 varchar(200), head_var7 varchar(200), head_var8 varchar(200), head_var9 varchar(200),
	head_text0 varchar(200), head_text1 varchar(200),
	head_integer0 varchar(200), head_integer1 varchar(200), head_integer2 varchar(200), head_integer3 varchar(200), head_integer4 varchar(200),
	head_float0 varchar(200), head_float1 varchar(200),
	en_id varchar(200), en_status varchar(200), en_name varchar(200), en_contents varchar(200),
	en_file1 varchar(200), en_file2 varchar(200), en_param1 varchar(200), en_param2 varchar(200),
	en_operator varchar(200), en_updated varchar(200),
	en_var0 varchar(200), en_var1 varchar(200), en_var2 varchar(200), en_var3 varchar(200), en_var4 varchar(200),
	en_var5 varchar(200), en_var6 varchar(200), en_var7 varchar(200), en_var8 varchar(200), en_var9 varchar(200),
	en_text0 varchar(200), en_text1 varchar(200),
	en_integer0 varchar(200), en_integer1 varchar(200), en_integer2 varchar(200), en_integer3 varchar(200), en_integer4 varchar(200),
	en_float0 varchar(200), en_float1 varchar(200),
	operator varchar(7) default null,
	updated varchar(14) default null,
	primary key (id)
) ENGINE=InnoDB;

create table if not exists info_status (
	id varchar(7) not null,
	infoname varchar(100) not null,
	name varchar(100) default null,
	color varchar(6) default null,
	operator varchar(7) default null,
	updated varchar(14) default null,
	primary key (id)
) ENGINE=InnoDB;

create table if not exists params (
	parameter varchar(50) not null,
	value varchar(50) not null,
	display varchar(200) default null,
	disporder varchar(10) default null,
	operator varchar(7) default null,
	updated varchar(14) default null,
	primary key (parameter, value)
) ENGINE=InnoDB;

create table if not exists gateway (
	id varchar(20) not null,
	name varchar(200) default null,
	primary key (id)
) ENGINE=InnoDB;

create table if not exists users (
	id varchar(7) not null,
	status tinyint not null default 2,
	type tinyint not null default 0,
	loginid varchar(50) default null,
	passwd varchar(200) default null,
	firstname varchar(50) default null,
	middlename varchar(50) default null,
	lastname varchar(50) default null,
	phone varchar(30) default null,
	email varchar(100) default null,
	secquestion varchar(200) default null,
	secanswer varchar(200) default null,
	operator varchar(7) default null,
	updated varchar(14) default null,
	primary key (id)
) ENGINE=InnoDB;

-- history of users: the same columns in the same order, no key
create table if not exists users_h ENGINE=InnoDB select * from users limit 0;

create table if not exists users_role (
	userid varchar(7) not null,
	infotype varchar(7) not null,
	role varchar(20) default null
) ENGINE=InnoDB;

create table if not exists contacts (
	userid varchar(7) not null,
	contact varchar(100) not null,
	emails varchar(1000) default null,
	primary key (userid, contact)
) ENGINE=InnoDB;

create table if not exists info_type_seq (id int(7) not null auto_increment, primary key (id)) ENGINE=InnoDB;
create table if not exists info_status_seq (id int(7) not null auto_increment, primary key (id)) ENGINE=InnoDB;
create table if not exists users_seq (id int(7) not null auto_increment, primary key (id)) ENGINE=InnoDB;
