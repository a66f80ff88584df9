/*
 * Server configuration that adds a "Detail" section, bound to ConfigurationDetail and keeping its
 * defaults when absent, to the inherited settings.
 */
package art.servers.colorsserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Configuration")
public class Configuration extends art.servers.configuration.Configuration {
    
    /*DETALLE DEL SERVIDOR*/
    @JsonProperty(value = "Detail")
    public ConfigurationDetail detail = new ConfigurationDetail();

}
