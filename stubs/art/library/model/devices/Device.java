package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the framework's device: information, configuration, status, realtime and alarms.
 * Each alarm holds the timestamp since which it is set, or 0.
 */
public class Device
{
    public DeviceInformation information = new DeviceInformation();
    public DeviceConfiguration configuration = null;
    public Object status = null;
    public DeviceRealtime realtime = null;
    public Alarms alarms = new Alarms();

    public static class Alarms
    {
        public long alarm_offline = 0;
        public long alarm_disabled = 0;
        private Map<String, Long> lalarm = new TreeMap<String, Long>();

        @JsonAnyGetter
        public Map<String, Long> getOthers()
        {
            return lalarm;
        }

        @JsonAnySetter
        public void set(String name, long value)
        {
            if (name.equals("alarm_offline")) alarm_offline = value;
            else if (name.equals("alarm_disabled")) alarm_disabled = value;
            else lalarm.put(name, value);
        }

        public long get(String name)
        {
            if (name.equals("alarm_offline")) return alarm_offline;
            if (name.equals("alarm_disabled")) return alarm_disabled;
            Long value = lalarm.get(name);
            return (value == null) ? 0 : value;
        }
    }

    public String getIdentifier()
    {
        return information.getIdentifier();
    }

    public long getAlarm(String name)
    {
        return alarms.get(name);
    }

    /** Sets the alarm since the given time; an alarm already set keeps its first timestamp. */
    public void setAlarm(String name, long timestamp)
    {
        if (alarms.get(name) <= 0) alarms.set(name, timestamp);
    }

    public void setAlarm(String name, boolean value)
    {
        setAlarm(name, value, System.currentTimeMillis());
    }

    public void setAlarm(String name, boolean value, long timestamp)
    {
        if (value) setAlarm(name, timestamp);
        else alarms.set(name, 0);
    }

    public static String getDate(long timestamp)
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(timestamp));
    }
}
