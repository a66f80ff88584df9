package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the framework's interop listener, over plain HTTP: a request
 * "/<job>?name=value&..." (body = "body-content") runs the job of that name of the listener
 * implementation. A value is answered as JSON, bytes with their mime type and name, and a
 * SerializationException as status 500 with its message.
 */
public class ControllerListener
{
    private final HttpServer server;
    private volatile ListenerImplementation listenerImplementation = new ListenerImplementation();

    public ControllerListener(String address, int port) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public void setListenerImplementation(ListenerImplementation listenerImplementation)
    {
        this.listenerImplementation = listenerImplementation;
    }

    public void close()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange)
    {
        int status = 200;
        String mime = "application/json";
        byte[] answer;
        try
        {
            InteropParameters parameters = new InteropParameters();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null)
            {
                for (String pair : query.split("&"))
                {
                    if (pair.isEmpty()) continue;
                    int equal = pair.indexOf('=');
                    String name = URLDecoder.decode(equal < 0 ? pair : pair.substring(0, equal), StandardCharsets.UTF_8);
                    String value = equal < 0 ? "" : URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8);
                    parameters.addParameter(name, value);
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) parameters.addParameter(InteropParameters.BODY_CONTENT, body);

            String job = exchange.getRequestURI().getPath().substring(1);
            Method method = ListenerImplementation.class.getMethod(job, InteropParameters.class);
            InteropResponse response = (InteropResponse) method.invoke(listenerImplementation, parameters);
            if (response.value instanceof byte[])
            {
                answer = (byte[]) response.value;
                mime = response.mime != null ? response.mime : "application/octet-stream";
                if (response.name != null) exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + response.name + "\"");
            }
            else
            {
                answer = Serialization.toPrettyString(response.value).getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (NoSuchMethodException e)
        {
            status = 404;
            mime = "text/plain";
            answer = ("No such job: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
            status = (cause instanceof SerializationException) ? 500 : 400;
            mime = "text/plain";
            answer = String.valueOf(cause.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        try
        {
            exchange.getResponseHeaders().add("Content-Type", mime);
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream os = exchange.getResponseBody())
            {
                os.write(answer);
            }
        }
        catch (Exception e)
        {
        }
        exchange.close();
    }
}
