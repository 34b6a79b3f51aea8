package cern.cmw.directory.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A directory server for tests on localhost: it records each request, lines and ending empty line,
 * and answers with the next answer the test gave it, or nothing when none is left
 */
final class ScriptedServer
{
    /**
     * Copy-on-write, because the serve thread adds requests while tests read and iterate them.
     */
    final List<List<String>> requests = new CopyOnWriteArrayList<List<String>>();
    private final Queue<String> answers = new ConcurrentLinkedQueue<String>();
    private final ServerSocket listener;

    ScriptedServer()
    {
        this.listener = listen();
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                ScriptedServer.this.serve();
            }
        });
        // Daemon, so the thread blocked in accept does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    int port()
    {
        return this.listener.getLocalPort();
    }

    /**
     * Queues one answer, given as its lines; no lines keep the connection silent for 20 s or until
     * the client closes it
     */
    void answer(String... lines)
    {
        StringBuilder answer = new StringBuilder();
        for (String line : lines)
        {
            answer.append(line).append('\n');
        }
        this.answers.add(answer.toString());
    }

    List<String> lastRequest()
    {
        return this.requests.get(this.requests.size() - 1);
    }

    private void serve()
    {
        while (true)
        {
            // Connections are served one at a time; others wait in the backlog of 50.
            try (Socket socket = this.listener.accept())
            {
                // A client that never sends the ending empty line is dropped after 5 s, before its
                // answer is taken.
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                List<String> request = new ArrayList<String>();
                String line;
                while ((line = in.readLine()) != null)
                {
                    request.add(line);
                    if (line.isEmpty())
                    {
                        break;
                    }
                }
                this.requests.add(request);
                String answer = this.answers.poll();
                // An empty answer comes from answer() with no lines. The server reads until the
                // client closes or 20 s pass, so the client's own timeout decides.
                if ("".equals(answer))
                {
                    socket.setSoTimeout(20000);
                    while (in.read() != -1)
                    {
                    }
                }
                else if (answer != null)
                {
                    // When no answer is queued, nothing is written and the connection just closes.
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.getBytes("UTF-8"));
                    out.flush();
                }
            }
            catch (IOException e)
            {
                // A broken connection is recorded as far as it was read; the next one is served
            }
        }
    }

    private static ServerSocket listen()
    {
        try
        {
            // Port 0 lets the system pick a free port, reachable on loopback only.
            return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** A port on localhost that nothing listens on */
    static int deadPort()
    {
        // The socket is closed on return, so connections to the port are refused.
        try (ServerSocket socket = listen())
        {
            return socket.getLocalPort();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a program's main and gives back what it printed */
    static String output(Runnable program)
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, so everything printed is in the buffer when the program returns. Output from
        // any thread is captured while it runs.
        System.setOut(new PrintStream(buf, true));
        try
        {
            program.run();
        }
        finally
        {
            // Restored in finally so a throwing program does not leave System.out redirected.
            System.setOut(saved);
        }
        return buf.toString();
    }
}
