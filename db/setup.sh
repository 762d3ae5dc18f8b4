#!/usr/bin/env bash
# Brings up the local MariaDB for the pool "HAPPY": installs it where missing,
# starts it (no systemd), creates the database and user that
# src/main/resources/DBManager.properties names, and loads the schema.
# Running it again does no harm.
set -e
cd "$(dirname "$0")/.."
settings=src/main/resources/DBManager.properties
setting() { sed -n "s/^$1=//p" "$settings"; }
database=$(setting db.HAPPY.url | sed 's|.*/||; s|?.*||')
user=$(setting db.HAPPY.user)
password=$(setting db.HAPPY.password)

if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	nohup mysqld_safe --user=mysql >/dev/null 2>&1 &
	for i in $(seq 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi

mariadb <<SQL
create database if not exists \`$database\` character set utf8mb4;
create user if not exists '$user'@'localhost' identified by '$password';
grant all on \`$database\`.* to '$user'@'localhost';
SQL
mariadb "$database" < src/main/resources/schema.sql
echo "MariaDB is up: database $database"
