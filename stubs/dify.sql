-- Stand-in for the dify server's tables that the service and stubs/java/dify/DifyServer.java use,
-- with one admin account (password Admin123456) that owns one workspace.
drop table if exists tenant_account_joins;
drop table if exists accounts;
create table accounts (id uuid default gen_random_uuid() primary key, name varchar(255), email varchar(255) unique, password varchar(255),
    interface_language varchar(255), timezone varchar(255), status varchar(16), created_at timestamp default now());
create table tenant_account_joins (id uuid default gen_random_uuid() primary key, tenant_id uuid, account_id uuid, role varchar(16));
with admin as (insert into accounts (name, email, password, status) values ('admin', 'admin@example.com', 'Admin123456', 'active') returning id)
insert into tenant_account_joins (tenant_id, account_id, role) select gen_random_uuid(), id, 'owner' from admin;
