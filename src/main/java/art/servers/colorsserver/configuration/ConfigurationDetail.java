/*
 * Tuning values bound by Jackson to the quoted property names; a property missing from the input
 * keeps its default here: 5000, 5 or null.
 */
package art.servers.colorsserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Configuration detail")
public class ConfigurationDetail {
    
    @JsonProperty(value = "Maximum difference time")
    public int maximumDifferenceTime = 5000;
    
    @JsonProperty(value = "Status time")
    public int statusTime = 5;
    
    @JsonProperty(value = "Binary path")
    public String binaryPath = null;
    
}
