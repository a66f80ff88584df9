/*
 * Pairs one outgoing M_Message with its reply and uses a Mutex as a one-shot signal between the
 * thread that sends and waits and the connection's reader thread. send(timeout) takes the lock,
 * receive stores the reply and releases it, and waitResponse takes it again, so send must precede
 * waitResponse. equals decides which entry the connection's pending list removes.
 */
package art.servers.colorsserver.M.protocol;

import art.library.model.devices.Device;
import art.library.utils.synchro.Mutex;
import art.servers.colorsserver.controller.ControllerController;

public class M_Request {
    
    //Controlador al que va dirigida la request
    public ControllerController controller = null;
    public M_Message request = null;
    public M_Message response = null;
    public Mutex mutex = new Mutex();//Indica si se ha recibido la orden de respuesta
    public boolean finishedByTimeout = false;//Indica si finalizó por timeout
    public long waitTimestamp = 0;//Almacena el timestamp del instante en que se empieza a esperar la respuesta
    
    public void send(int timeout) {
        try {
            mutex.lockWrite(timeout);
        } catch (Exception e) {
        }
    }
    
    public void receive(M_Message response) {
        try {
            this.response = response;
            mutex.releaseWrite();
        } catch (Exception e) {
        }
    }
    
    /**
     * Timeout is judged by elapsed time, not by the lock result: with timeout 2000, returning
     * after 2000 ms or more marks the request, and the connection then purges it from its pending
     * list.
     */
    public void waitResponse(int timeout) {
        try {
            waitTimestamp = System.currentTimeMillis();
            mutex.lockWrite(timeout);
            
            boolean exitByTimeout = (System.currentTimeMillis() - waitTimestamp >= timeout);
            if (exitByTimeout)
                finishedByTimeout = true;
        } catch (Exception e) {
            
        }
    }
    
    /**
     * waitTimestamp stays 0 until waitResponse runs; any exception, such as a non-M_Request
     * argument, gives false.
     */
    public boolean equals(Object object) {
        try {
            M_Request request = (M_Request)object;

            if (request.waitTimestamp != this.waitTimestamp)
                return false;
            
            if (request.request.controller != this.request.controller)
                return false;

            if (request.request.directive != this.request.directive)
                return false;
            
            if (request.request.table == this.request.table)
                return true;

            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    public String toString() {
        try {
            String result = Device.getDate(waitTimestamp);
            result += " - Controller: " + request.controller;
            result += " - Directive: " + request.directive;
            result += " - Table: " + request.table;
            return result;
        } catch (Exception e) {
            return super.toString();
        }
    }

}
