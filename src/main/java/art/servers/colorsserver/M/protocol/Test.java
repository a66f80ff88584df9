/*
 * Background thread that ends the whole JVM with System.exit(0) when the local clock reads minute
 * 0 of hour 0 to 8, 14 or 20. It polls every 30 seconds, so each of those minutes is normally seen
 * at least once. Exceptions are ignored and the sleep in finally runs on every pass, so the loop
 * never stops by itself.
 */
package art.servers.colorsserver.M.protocol;

import java.util.Calendar;

public class Test extends Thread {
    
    public void run() {
        while (true) {
            try {
                Calendar ct = Calendar.getInstance();
                ct.setTimeInMillis(System.currentTimeMillis());
                
                if (ct.get(Calendar.HOUR_OF_DAY) == 0 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 1 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 2 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 3 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 4 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 5 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 6 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 7 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 8 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 14 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
                else if (ct.get(Calendar.HOUR_OF_DAY) == 20 && ct.get(Calendar.MINUTE) == 0)
                    System.exit(0);
            }catch (Exception e) {
                
            } finally {
                try {
                    // Kept below 60 seconds so minute 0 cannot fall between two checks; a matching
                    // minute usually gets two polls, and the first one exits.
                    sleep(30000);//Esperamos 30 segundos antes de volver a comprobar la hora
                } catch (Exception e) { }
            }
        }
    }

    
}
