package art.servers.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand;
import art.library.persistence.Persistence;
import art.servers.configuration.Configuration;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's historical database: PostgreSQL, with the schema the application
 * ships in its resources (database/colorsserver.sql), applied when the database is opened.
 */
public class ControllerDatabase
{
    private final List<Persistence> lpersistence = new ArrayList<Persistence>();

    public ControllerDatabase(Configuration.Database settings) throws Exception
    {
        Persistence persistence = new Persistence(settings.url, settings.user, settings.password);
        try (InputStream is = ControllerDatabase.class.getResourceAsStream("/database/colorsserver.sql");
             Statement statement = persistence.getConnection().createStatement())
        {
            statement.execute(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
        lpersistence.add(persistence);
    }

    public List<Persistence> getHistoricalPersistance()
    {
        return lpersistence;
    }

    /** Stores a historical object; the bus demands are the only kind this server keeps. */
    public void historical_addObject(Object object) throws Exception
    {
        M_SPTP_Demand demand = (M_SPTP_Demand) object;
        try (PreparedStatement statement = lpersistence.get(0).getPreparedStatement("INSERT INTO SPTP_DEMANDS (activation, value) VALUES (?, ?)"))
        {
            statement.setLong(1, demand.timestampActivation);
            statement.setString(2, Serialization.toString(demand));
            statement.executeUpdate();
        }
    }
}
