#!/bin/bash
# Starts what the plug-in talks to: MariaDB (database tweet, user tweet/tweet on localhost:3306)
# and the stand-in for Twitter's API.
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
GRANT ALL ON tweet.* TO 'tweet'@'localhost';"
# The stand-in for Twitter's API (stubs/twitter_api.py) on localhost:8099, unless one answers there.
if ! (exec 3<>/dev/tcp/127.0.0.1/8099) 2>/dev/null; then
    mkdir -p run
    nohup python3 stubs/twitter_api.py --port 8099 --app YOUR_CONSUMER_KEY=YOUR_CONSUMER_SECRET \
        --app OWN_CONSUMER_KEY=OWN_CONSUMER_SECRET > run/twitter_api.log 2>&1 &
    for i in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/8099) 2>/dev/null && break; sleep 0.2; done
fi
