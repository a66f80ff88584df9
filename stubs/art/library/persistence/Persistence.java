package art.library.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the framework's database persistence: one JDBC connection, reopened when lost.
 */
public class Persistence
{
    private final String url;
    private final String user;
    private final String password;
    private Connection connection = null;

    public Persistence(String url, String user, String password)
    {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public synchronized Connection getConnection() throws SQLException
    {
        if (connection == null || !connection.isValid(2)) connection = DriverManager.getConnection(url, user, password);
        return connection;
    }

    public PreparedStatement getPreparedStatement(String query) throws SQLException
    {
        return getConnection().prepareStatement(query);
    }
}
