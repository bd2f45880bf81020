/*
 * Keeps the settings given to the constructor and builds a new JDBC connection from them on every
 * openConnection call, which the caller then owns and must close.
 */
package de.zaltador.tweetminecraftbungee.mysql;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the plugin's MySQL/MariaDB connection from the settings read by initConfig.
 */
public class MySQL {

    private String host;
    private String port;
    private String database;
    private String user;
    private String password;

    public MySQL(TweetMinecraftBungee plugin, String host, String port, String database, String user, String password) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    public Connection openConnection() throws SQLException, ClassNotFoundException {
        // Loading the Connector/J driver class fails with ClassNotFoundException when that driver
        // is not on the class path.
        Class.forName("com.mysql.cj.jdbc.Driver");
        return DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database, this.user, this.password);
    }
}
