-- Stand-in for the host platform's tables that the service reads: employees and the "dify" variable.
drop table if exists ibps_party_employee;
create table ibps_party_employee (id_ varchar(64) primary key, name_ varchar(128), email_ varchar(128), status_ varchar(32));
drop table if exists ibps_common_vars;
create table ibps_common_vars (alias_ varchar(64) primary key, value_ text);
insert into ibps_common_vars (alias_, value_) values ('dify', '{"baseUrl": "http://localhost:5001",
 "loginUri": "/console/api/login", "inviteEmailUri": "/console/api/workspaces/current/members/invite-email",
 "checkUri": "/console/api/activate/check", "resetPasswordUri": "/reset-password", "settingUri": "/signin/invite-settings",
 "activateUri": "/console/api/activate", "language": "zh-Hans", "email": "admin@example.com", "password": "Admin123456",
 "driverClass": "org.postgresql.Driver", "dbUrl": "jdbc:postgresql://localhost:5432/dify", "dbUsername": "postgres", "dbPassword": "postgres"}');
