/*
 * Thread that owns one TCP link to a controller and pairs the controller's replies with requests
 * sent by other threads. addM_Request writes a request's frame, locks the M_Request and parks it
 * in lrequest. The run loop passes every 50 ms, reconnecting when needed, purging requests that
 * timed out, reading one message, acknowledging it in CRC mode and matching it by directive,
 * controller and table. A match is handed to M_Request.receive and removed; anything else is
 * logged as a notification. read offers a direct send-then-receive on the same socket, and
 * repeated read failures eventually force a disconnect.
 */
package art.servers.colorsserver.controller;

import art.library.model.devices.Device;
import art.library.utils.synchro.Mutex;
import art.servers.ColorsServer;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_Request;
import art.servers.colorsserver.Shared;
import art.servers.controller.Controller;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import static art.servers.colorsserver.M.protocol.M_ProtocolAnalyser.ACK;
import static art.servers.colorsserver.M.protocol.M_ProtocolAnalyser.NACK;
import static art.servers.colorsserver.M.protocol.M_ProtocolWriter.*;

public class ControllerConnection extends Controller {
    
    private String name = "";
    public String address = null;
    private int port = 0;
    private int timeout = 0;
    private boolean hasCRC = false;
    
    public Socket socket = null;
    
    private InputStream is = null;
    private OutputStream os = null;
    
    private boolean connected = false;
    
    /**
     * Guards lrequest between submitting threads and the run loop; entries stay in send order, so
     * the oldest matching request wins.
     */
    private Mutex mutexListRequest = new Mutex();
    private List<M_Request> lrequest = new ArrayList<M_Request>();
 
    /**
     * timeouts counts read timeouts and end-of-stream reads since the last full frame, and
     * reaching maxtimeouts drops the link; reconnections counts successful connects.
     */
    private int timeouts = 0, maxtimeouts = 50, reconnections = 0;
    
    /**
     * execute pauses the loop without ending the thread; print and trace gate logging.
     */
    private boolean print = false, trace = false, execute = true;

    public ControllerConnection(String address, int port, int timeout, boolean hasCRC) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
        this.hasCRC = hasCRC;
        
        name = Shared.getMessage("Controller connection") + " " + this.address + ":" + this.port + "," + this.timeout + "," + this.hasCRC;
        setName(name);
        
        // Logging is enabled only for the one address and port named in Shared, decided once here;
        // trace additionally needs ColorsServer.LOG_TRACE.
        print = this.address.equalsIgnoreCase(Shared.ipcontrollerlog) && this.port == Shared.portcontrollerlog;
        trace = this.address.equalsIgnoreCase(Shared.ipcontrollerlog) && this.port == Shared.portcontrollerlog && ColorsServer.LOG_TRACE;
    }
    
    public void run() {
        Shared.traceInformation(name, Shared.getMessage("Starting"));

        // The loop ends on interrupt or when exit is set; while execute is false each pass only
        // sleeps 50 ms.
        while (!isInterrupted() && !exit) {
            try {
                if (execute) {
                    // connect returns at once when already connected, so calling it every pass
                    // reconnects automatically after any disconnect.
                    connect();
                    
                    // millis times only the purge of timed-out requests, which the size report
                    // below logs when more than 10 are pending.
                    long millis = System.currentTimeMillis();
                    
                    //Eliminamos las peticiones finalizadas por timeout de respuesta
                    clearM_Request();
                    
                    if (lrequest.size() > 10)
                        Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + address + ":" + port + " - 0.RCV: " + (System.currentTimeMillis() - millis) + " - " + lrequest.size());
                    
                    if (connected) {
                        
                        // receive blocks up to the socket timeout; when it throws, the ack and
                        // matching below are skipped for this pass.
                        M_Message response = receive();
                        // Acknowledged before matching, for replies and notifications alike; ack
                        // sends nothing unless hasCRC.
                        ack();
                        M_Request request = getM_Request(response);
                        
                        if (request != null) {
                            if (print) {
                                Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + address + ":" + port + " - Received message Request: " + response);
                                if (trace)
                                    Shared.traceInformation(name, "Received message Response", response.toString());
                            }
                            // Stores the reply in the request, releasing the lock its waiter is
                            // blocked on, then drops it from the pending list.
                            removeM_Request(request, response);
                        } else {
                            if (print) {
                                Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + address + ":" + port + " - Received message Notification: " + response);
                                if (trace)
                                    Shared.traceInformation(name, "Received message Notification", response.toString());
                            }
                        }
                    } else {
                        String message = "DISCON.Run " + address + ":" + port + " - " + connected;
                        Shared.println(getName(), message);
                    }
                }
            } catch (Exception e) {
                // A read timeout below the maximum ends in receive with a NullPointerException
                // from copying a frame that was never read; this filter keeps that routine case,
                // and any other null pointer, out of the log.
                if (e.toString().toUpperCase().indexOf("NULLPOINTER") < 0)
                    Shared.println(getName(), e);
            } finally {
                try {
                    sleep(50);
                } catch (Exception e) { }
            }
        }
        
        Shared.traceInformation(name, Shared.getMessage("Finishing"));
    }
    
    /**
     * execute is cleared before disconnecting so the run loop does not reconnect; resumeconnection
     * lets the next pass connect again.
     */
    public void stopConnection() {
        try {
            execute = false;
            disconnect();
        } catch (Exception e) { }
    }
    
    public void resumeconnection() {
        try {
            execute = true;
        } catch (Exception e) { }
    }
    
    /**
     * Applies to the current socket only, because connect sets the configured timeout again on
     * every new socket; a null socket is ignored.
     */
    public void setTimeout(int timeout) {
        try {
            socket.setSoTimeout(timeout);
        } catch (Exception e) { }
    }
    
    /**
     * Removes every request whose waiter recorded a timeout, once per loop pass before reading;
     * matching also skips flagged requests in case the flag is set between passes.
     */
    private void clearM_Request() {
        try {
            mutexListRequest.lockWrite();
            
            List<M_Request> lremove = new ArrayList<M_Request>();
            for (M_Request request : lrequest) {
                if (request.finishedByTimeout)//Comprobamos si la request ha sido completada por timeout
                    lremove.add(request);
            }
            if (lremove.size() > 0) {
                lrequest.removeAll(lremove);//Eliminamos las requests completadas por timeout
            }
        } catch (Exception e) {
        } finally {
            mutexListRequest.releaseWrite();
        }
    }
    
    /**
     * The list lock is held across the socket write, so the run loop cannot match a fast reply
     * before the request is listed. request.send(timeout) runs only after the write succeeds; if
     * the write throws, e.g. with no socket, the request is neither locked nor listed and the
     * caller is not told.
     */
    public void addM_Request(M_Request request) {
        try {
            mutexListRequest.lockWrite();
            
            send(request.request.toByteArray());
            request.send(timeout);
            lrequest.add(request);
        } catch (Exception e) {
        } finally {
            mutexListRequest.releaseWrite();
        }
    }

    /**
     * List.remove goes through M_Request.equals, so the first entry with the same timestamp,
     * controller, directive and table is removed.
     */
    private void removeM_Request(M_Request request, M_Message response) {
        try {
            mutexListRequest.lockWrite();
            if (response != null)
                request.receive(response);
            lrequest.remove(request);
        } catch (Exception e) {
        } finally {
            mutexListRequest.releaseWrite();
        }
    }
    
    /**
     * Returns the pending request a received message answers, or null so that it is treated as a
     * notification. NACK and TRCAM messages never match. An ACK goes to the first non-timed-out
     * request whose directive is M_WRITE_TABLE_FULL, whatever its controller or table. Any other
     * message must share controller and table with a non-timed-out request and then meet the
     * directive rules below; directives missing from the switch never match, and their requests
     * stay listed until marked as timed out.
     */
    private M_Request getM_Request(M_Message response) {
        try {
            mutexListRequest.lockRead();
            
            if (response.isNack)
                return null;
            else if (response.isTrcam)
                return null;
            
            if (print)
                Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + address + ":" + port + 
                    " - " + response.controller + " - " + response.table + " - Analyzing message reception: " + response);
            
            for (M_Request request : lrequest) {
                
                if (response.isAck) {//Respuesta AK del controlador
                    //Comprobamos si la request finalizó por timeout, si lo hizo quiere decir que el controlador aceptará la Request, pero el ETX/AK nos va a llegar igualmente, y nosotros debemos ignorarlo
                    if (!request.finishedByTimeout)//Comprobamos si la request ha sido completada por timeout
                        switch (request.request.directive) {
                            case M_WRITE_TABLE_FULL:
                                if (print)
                                    Shared.println(name, "Received write full table, ACK: " + request.request.directive +  " - " + 
                                        request.request.controller +  " - " + request.request.table);
                                
                                return request;
                        }
                }
                else if (!request.finishedByTimeout && request.request.controller == response.controller && request.request.table == response.table) {//Es posible que nos llegue la respuesta de un controlador que ya haya finalizado por timeout, pero dado que ya paso, podemos ignorarla
                    //Los contadores de presencia entienden las consultas a los PRH en realidad como ordenes de consulta de unos contadores de presencia
                    if (request.request.isCountingDetectorQuery() && response.directive == M_CURRENT_COUNTING_DETECTORS)
                        return request;
                    
                    // Like the counting detector case above, a PRH query is answered under another
                    // directive, here M_CURRENT_TIME_QUERY.
                    if (request.request.isPRHQuery() && response.directive == M_CURRENT_TIME_QUERY)
                        return request;

                    switch (request.request.directive) {
                        // Matches any reply for this controller and table once the request is a
                        // counting detector query, whatever the reply's directive.
                        case M_CURRENT_COUNTING_DETECTORS:
                            if (request.request.isCountingDetectorQuery())
                                return request;
                            break;
                        // Most cases from here require the reply to repeat the request's
                        // directive, with controller equality already assured by the outer test;
                        // e.g. an M_CURRENT_PLAN_QUERY request for controller 3 matches only a
                        // 0x11 reply from controller 3 with the same table.
                        case M_CURRENT_TIME_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_RECORDABLE_PLAN_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_CURRENT_PLAN_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_CURRENT_SUBCONTROLLER_STATE_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_CURRENT_PRESENCE_DETECTORS:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_ALARMS_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_INCOMPATIBILITY_ALARMS_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_BLOWN_LAMPS_ALARMS_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_DAMAGED_GROUP_ALARMS_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_CURRENT_STATUS_GROUPS_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_BUS_DETECTIONS_QUERY:
                            if (request.request.directive == response.directive && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_READ_TABLE_FULL:
                            if (print)
                                Shared.println(name, "Received read full table: " + request.request.directive + " - " + 
                                    response.directive +  " - " + request.request.controller +  " - " + response.controller + " - " +
                                    request.request.table + " - " + response.table);
                            if (request.request.directive == response.directive && request.request.controller == response.controller && request.request.table == response.table)
                                return request;
                            break;
                        case M_WRITE_TABLE_FULL:
                            if (print)
                                Shared.println(name, "Received write full table: " + request.request.directive +  " - " + 
                                    response.directive +  " - " + request.request.controller +  " - " + response.controller + " - " +
                                    request.request.table + " - " + response.table);
                            if (request.request.directive == response.directive && request.request.controller == response.controller && request.request.table == response.table)
                                return request;
                            break;
                        case M_START_RECORDING:
                            if (print)
                                Shared.println(name, "Received start recording tables: " + request.request.directive +  " - " + 
                                    response.directive +  " - " + request.request.controller +  " - " + response.controller + " - " +
                                    request.request.table + " - " + response.table);
                            // Recording commands are answered by their own reply codes, so
                            // directive equality is not required.
                            if (response.directive == M_START_RECORDING_RESPONSE && request.request.controller == response.controller)
                                return request;
                            break;
                        case M_END_RECORDING:
                            if (print)
                                Shared.println(name, "Received end recording tables: " + request.request.directive +  " - " + 
                                    response.directive +  " - " + request.request.controller +  " - " + response.controller + " - " +
                                    request.request.table + " - " + response.table);
                            if (response.directive == M_END_RECORDING_RESPONSE && request.request.controller == response.controller)
                                return request;
                            break;
                    }
                }
            }

            // No pending request matched, which includes an empty list.
            return null;
        } catch (Exception e) {
            Shared.printstack(name, e);
            return null;
        } finally {
            mutexListRequest.releaseRead();
        }   
    }

    
    /**
     * Does nothing when a socket exists and is marked connected; otherwise a new socket is opened,
     * so a failed link is replaced rather than repaired. The Socket constructor blocks until the
     * TCP connect completes or fails, and the timeout only applies to later reads. Any failure is
     * logged and followed by disconnect to clear partial state.
     */
    public void connect() {
        try {
            if (socket != null && connected) {
                return;
            } else {//Creamos el socket, si ya no debería estar conectado por lo que fuera, porque salto una excepcion previa
                socket = new Socket(address, port);
                socket.setSoTimeout(timeout);
            
                //Obtenemos los canales de entrada y salida hacia el controlador
                is = socket.getInputStream();
                os = socket.getOutputStream();
                
                // Logs only on the change from disconnected to connected.
                if (!connected) {
                    String message = "Connected " + address + ":" + port + " - " + timeout;
                    Shared.println(getName(), message);
                }
                    
                connected = true;
                reconnections++;
            }
        } catch (Exception e) {
            Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + address + ":" + port + " " + timeout + " - " + "Exception : " + e.toString());
            Shared.println(getName(), e);
            
            try {
                disconnect();
            } catch (Exception e1) { }
        }
    }
    
    /**
     * Each close is tried separately with errors ignored, so null streams or a half-open socket do
     * not stop the cleanup; the message is logged only when the state was connected, so repeated
     * calls log once.
     */
    public void disconnect() throws ServerException, Exception {
        //Cerramos todos los streams
        try {
            is.close();
        } catch (Exception e) { }
        
        try {
            os.close();
        } catch (Exception e) { }
        
        //Cerramos el socket
        try {
            socket.close();
        } catch (Exception e) { }
        
        is = null;
        os = null;
        socket = null;
        
        if (connected) {
            String message = "Disconnected " + address + ":" + port + " - " + timeout;
            Shared.println(getName(), message);
        }
        
        connected = false;
    }

    /**
     * Synchronous exchange on the same socket the run loop reads. A SocketException drops the link
     * before being rethrown; other errors propagate unchanged, receive having already disconnected
     * on most of them.
     */
    public M_Message read(byte[] command) throws ServerException, Exception {
        try {
            //Enviamos la orden al controlador
            send(command);
        
            //Recibimos la respuesta
            M_Message message = receive();
            
            if (print) {
                String s = address + ":" + port + " << ";
                Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + s + message);
                if (trace)
                    Shared.traceInformation(name, message.toString());
            }
            
            return message;
        } catch (SocketException e) {
            if (print) {
                Shared.printstack(name, e);
                if (trace)
                    Shared.traceError(name, "Read", e);
            }
            disconnect();
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Writes through socket.getOutputStream() rather than os and flushes, so the call throws when
     * there is no socket. With print on, each byte is logged as $ and two hex digits, e.g. 02 then
     * 0x85 gives $02$85, since %X on a byte uses its unsigned value.
     */
    public void send(byte[] command) throws ServerException, Exception {
        //Enviamos la orden al controlador
        if (print) {
            String s = address + ":" + port + " >>>>> ";
            String scommand = " >> ";
            for (int i = 0; i < command.length; i++) {
                s += String.format("$%02X", command[i]);
                scommand += String.format("$%02X", command[i]);
            }
            
            Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + s);
            if (trace)
                Shared.traceInformation(name, scommand);
        }
        
        socket.getOutputStream().write(command);
        socket.getOutputStream().flush();
    }

    /**
     * Reads one message: zero bytes are skipped with a 10 ms pause and 0x11 bytes dropped. A lone
     * ACK, NACK or byte in 0x30 to 0x3F then becomes a one-byte message flagged isAck, isNack or
     * isTrcam, while STX starts a frame read through ETX into a 4096-byte buffer. A stream ending
     * mid-frame or an oversized frame counts as an error that is logged, disconnected and
     * rethrown.
     */
    public M_Message receive() throws ServerException, Exception {
        M_Message response = null;
        
        int res = 0;
        byte[] trama = null;
        int longitud = 0;
        
       try {
            /*Esperamos a que salga informacion por el socket*/
            while ((res = is.read()) == 0) {
                sleep(10);
            }

            if (res != -1) {
                if (res == 0x11)
                    while (res == 0x11) {
                        res = is.read();
                    }

                if (res == ACK) {//El controlador respondió con un ACK
                    response = new M_Message();
                    response.isAck = true;
                    int[] data = new int[1];
                    data[0] = res;
                    response.setData(data);
                    return response;
                } else if (res == NACK) {//El controlador respondió con un NACK
                    response = new M_Message();
                    response.isNack = true;
                    int[] data = new int[1];
                    data[0] = res;
                    response.setData(data);
                    return response;
                } else if (res >= 0x30 && res <= 0x3F) {//El controlador respondió con un TRCAM
                    response = new M_Message();
                    response.isTrcam = true;
                    int[] data = new int[1];
                    data[0] = res;
                    response.setData(data);
                    
                    return response;
                } else if (res == STX) {//STX
                    int apuntador = 0;
                    trama = new byte[4096];
                    trama[apuntador] = (byte)res;
                    apuntador++;
                    
                    /*Obtenemos todo el paquete*/
                    while (res != ETX) {//Esperamos el fin de trama, caracter 0x03 = ETX
                        res = is.read();
                        if (res == -1)
                            throw new EOFException();
                        // The check precedes storing, so a frame of exactly 4096 bytes including
                        // ETX fits and a 4097th byte fails.
                        if (apuntador >= trama.length)
                            throw new IOException("Frame exceeds " + trama.length + " bytes");
                        trama[apuntador] = (byte)res;
                        apuntador++;
                    }
                    
                    longitud = apuntador;
                }
            }
        } catch (SocketTimeoutException e) {
            // Only a streak of 50 disconnects; below that the exception is swallowed and execution
            // continues past the catch with no frame read.
            timeouts++;
            
            //Solo desconectamos cuando se alcanza el maximo de timeouts consecutivos
            if (timeouts >= maxtimeouts) {
                Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + address + ":" + port + " - 1.TIMEOUTS: " + timeouts + " - " + e.bytesTransferred + " - RES: " + res);
                timeouts = 0;
                Shared.printstack(name, e);
                disconnect();
                throw new Exception(Shared.getMessage("Timeout Error"));
            }
        } catch (Exception e) {
            Shared.printstack(name, e);
            disconnect();
            throw e;
        }
        
        // End of stream, including after only 0x11 bytes, counts toward the same limit but always
        // throws; below 50 the socket stays open, so a closed peer takes 50 passes to be dropped.
        if (res == -1) {
            timeouts++;
                
            //Solo desconectamos cuando se alcanza el maximo de timeouts consecutivos
            if (timeouts >= maxtimeouts) {
                Shared.println(name, Device.getDate(System.currentTimeMillis()) + " - " + address + ":" + port + " - 2.TIMEOUTS: " + timeouts);
                timeouts = 0;
                
                disconnect();
            }
            
            throw new Exception(Shared.getMessage("Timeout Error"));
        } else {
            // Trimmed to the bytes actually read. For example, STX, two data bytes and ETX give
            // length 4. With no frame read, as after a timeout below the maximum, the copy throws
            // before the count restarts.
            byte resultado[] = new byte[longitud];
            System.arraycopy(trama, 0, resultado, 0, longitud);
            // Only a complete STX frame clears the streak; single-byte ACK, NACK and TRCAM replies
            // return earlier and leave it unchanged.
            timeouts = 0;
            response = new M_Message();
            response.setData(resultado);
            response.fillInformation();
        }

        return response;
    }
    
    /**
     * Sends one ACK byte, in CRC mode only, after every message the run loop receives; send
     * failures are ignored.
     */
    public void ack() {
        if (hasCRC) {
            byte[] ack = new byte[]{ ACK };
            try {
                send(ack);
            } catch (Exception e) { }
        }
    }
    
}
