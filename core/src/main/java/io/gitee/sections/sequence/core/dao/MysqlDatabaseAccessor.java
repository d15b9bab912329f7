/*
 * Supplies the base accessor with JDBC connections built from a driver class name, a URL and
 * credentials.
 */
package io.gitee.sections.sequence.core.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * MariaDB / MySQL 数据库访问器
 */
public class MysqlDatabaseAccessor extends AbstractDatabaseAccessor {

    private final String driverClassName;

    private final String url;

    private final String username;

    private final String password;

    public MysqlDatabaseAccessor(String driverClassName, String url, String username, String password) {
        this.driverClassName = driverClassName;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    protected Connection getConnection() throws ClassNotFoundException, SQLException {
        // Loads the driver class by name before DriverManager is asked for a connection; an
        // unknown name throws ClassNotFoundException.
        Class.forName(driverClassName);
        // Opens a new connection on each call.
        return DriverManager.getConnection(url, username, password);
    }

}
