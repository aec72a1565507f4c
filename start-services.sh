#!/usr/bin/env bash
# Starts, on loopback, what the program and its tests use: MariaDB on port 3307 with the
# database ebookserver (user ebook, password ebook) and the schema loaded, and the ILIAS stand-in
# of stubs/ilias on port 8089. Their files live in /tmp/ebookserver-services.
set -e
cd "$(dirname "$0")"
RUN=/tmp/ebookserver-services
SOCKET=$RUN/mariadb.sock
mkdir -p $RUN

if ! mariadb-admin --socket=$SOCKET ping >/dev/null 2>&1; then
	[ -d $RUN/db ] || mariadb-install-db --user="$(id -un)" --datadir=$RUN/db >/dev/null
	mariadbd --user="$(id -un)" --datadir=$RUN/db --socket=$SOCKET --pid-file=$RUN/mariadb.pid \
		--bind-address=127.0.0.1 --port=3307 --log-error=$RUN/mariadb.log >/dev/null 2>&1 &
	for i in $(seq 30); do mariadb-admin --socket=$SOCKET ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb --socket=$SOCKET <<'SQL'
CREATE DATABASE IF NOT EXISTS ebookserver;
CREATE USER IF NOT EXISTS 'ebook'@'127.0.0.1' IDENTIFIED BY 'ebook';
GRANT ALL ON ebookserver.* TO 'ebook'@'127.0.0.1';
SQL
mariadb --socket=$SOCKET ebookserver < src/main/resources/schema.sql

if ! [ -f $RUN/httpd.pid ] || ! kill -0 "$(cat $RUN/httpd.pid)" 2>/dev/null; then
	rm -rf $RUN/ilias && cp -r stubs/ilias $RUN/ilias
	php -r 'foreach (json_decode(file_get_contents($argv[1]), true)["users"] as $login => $user)
		echo $login, ":", password_hash($user["password"], PASSWORD_BCRYPT), "\n";' $RUN/ilias/data.json > $RUN/htpasswd
	chown -R www-data: $RUN/ilias
	ILIAS_RUN=$RUN apache2 -f "$PWD/stubs/ilias/httpd.conf" -k start
fi
