#!/bin/bash
# The README's start command: MariaDB and the Twitter stand-in, then the BungeeCord stand-in
# (stubs/BungeeProxy.java) in run/ with the plug-in jar, its console on standard input.
set -e
cd "$(dirname "$0")/.."
bash stubs/services.sh
[ -f target/TweetMinecraftBungee-1.0.jar ] || mvn -q -B package -DskipTests
[ -f target/api.classpath ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/api.classpath
mkdir -p run/plugins
cp target/TweetMinecraftBungee-1.0.jar run/plugins/
cp stubs/twitter4j.properties run/
cd run
proxy() {
    java -Djava.util.logging.SimpleFormatter.format='%4$s: %5$s%6$s%n' -cp "$(cat ../target/api.classpath)" ../stubs/BungeeProxy.java
}
if [ ! -f config.properties ]; then
    # The first start writes the plug-in's defaults; then the admin points it at the local MariaDB.
    proxy < /dev/null
    sed -i 's/^mysql_host=.*/mysql_host=localhost/; s/^mysql_port=.*/mysql_port=3306/; s/^mysql_db=.*/mysql_db=tweet/;
            s/^mysql_user=.*/mysql_user=tweet/; s/^mysql_pass=.*/mysql_pass=tweet/' config.properties
fi
proxy
