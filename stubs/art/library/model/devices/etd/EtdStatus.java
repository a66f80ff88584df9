package art.library.model.devices.etd;

import art.library.model.devices.etd.status.EtdStatusLane;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's traffic data of one period: per lane and total.
 */
public class EtdStatus
{
    @JsonProperty
    public long measurementTimestamp = 0;
    public int period = 0;
    public int status = 0;
    public List<EtdStatusLane> llane = new ArrayList<EtdStatusLane>();
    public EtdStatusLane total = null;

    @JsonIgnore
    public String getMeasurementTimestamp()
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(measurementTimestamp);
    }

    /** Takes a date as Device.getDate writes it. */
    @JsonIgnore
    public void setMeasurementTimestamp(String date) throws Exception
    {
        measurementTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(date).getTime();
    }
}
