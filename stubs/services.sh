#!/bin/bash
# Starts what the plug-in talks to: MariaDB (database tweet, user tweet/tweet on localhost:3306)
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    nohup mariadbd-safe > /tmp/mariadb.log 2>&1 &
    for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS tweet;
CREATE USER IF NOT EXISTS 'tweet'@'localhost' IDENTIFIED BY 'tweet';
CREATE USER IF NOT EXISTS 'tweet'@'127.0.0.1' IDENTIFIED BY 'tweet';
GRANT ALL ON tweet.* TO 'tweet'@'localhost', 'tweet'@'127.0.0.1';"
