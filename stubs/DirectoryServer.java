/*
 * A stand-in for the directory server, which can't be had here: it stores the locations that
 * servers bind and answers the client's lookups from them and from a devices file.
 *
 * Run it with the JDK's source launcher: java stubs/DirectoryServer.java PORT [DEVICES_FILE]
 * It listens on localhost:PORT, serves one connection at a time and runs until it is stopped.
 * DEVICES_FILE holds one "DEVICE SERVER" pair a line: which server hosts each device.
 *
 * A request is a command line, then one line an entry, ended by an empty line; lines that start
 * with '@' are hints and are skipped. The answer is one line an entry, then the connection closes.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryServer
{
    private static final String NOT_BOUND = "*NOT_BOUND*";
    private static final String UNKNOWN = "*UNKNOWN*";

    private final Map<String,String> deviceServers = new HashMap<String,String>();
    private final Map<String,String> locations = new HashMap<String,String>();

    public static void main (String[] args) throws IOException
    {
        if (args.length < 1 || args.length > 2)
        {
            System.err.println("usage: java stubs/DirectoryServer.java PORT [DEVICES_FILE]");
            System.exit(1);
        }
        DirectoryServer directory = new DirectoryServer();
        if (args.length == 2)
        {
            for (String line : Files.readAllLines(Paths.get(args[1])))
            {
                String[] pair = line.trim().split("\\s+");
                if (pair.length == 2)
                {
                    directory.deviceServers.put(pair[0], pair[1]);
                }
            }
        }
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()))
        {
            System.out.println("Directory stand-in listening on localhost:" + listener.getLocalPort()
                + " with " + directory.deviceServers.size() + " devices");
            while (true)
            {
                try (Socket socket = listener.accept())
                {
                    directory.serve(socket);
                }
                catch (IOException e)
                {
                    System.err.println("Connection failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve (Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String command = in.readLine();
        List<String> entries = new ArrayList<String>();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty())
        {
            if (!line.startsWith("@"))
            {
                entries.add(line);
            }
        }
        PrintWriter out = new PrintWriter(socket.getOutputStream());
        for (String answer : this.answer(command, entries))
        {
            out.write(answer + "\n");
        }
        out.flush();
    }

    private List<String> answer (String command, List<String> entries)
    {
        List<String> answer = new ArrayList<String>();
        if ("bind".equals(command))
        {
            for (String entry : entries)
            {
                String[] pair = entry.split(" ", 2);
                this.locations.put(pair[0], pair.length == 2 ? pair[1] : NOT_BOUND);
            }
            answer.add("OK");
        }
        else if ("get-server-info".equals(command))
        {
            for (String server : entries)
            {
                if (this.locations.containsKey(server))
                {
                    answer.add(server + " " + this.locations.get(server));
                }
                else if (this.deviceServers.containsValue(server))
                {
                    answer.add(server + " " + NOT_BOUND);
                }
                else
                {
                    answer.add(UNKNOWN + " " + UNKNOWN);
                }
            }
        }
        else if ("get-device-info".equals(command))
        {
            for (String device : entries)
            {
                String server = this.deviceServers.get(device);
                if (server == null)
                {
                    answer.add(device + " " + UNKNOWN + " " + UNKNOWN);
                }
                else
                {
                    String location = this.locations.get(server);
                    answer.add(device + " " + server + " " + (location == null ? NOT_BOUND : location));
                }
            }
        }
        else
        {
            System.err.println("Unknown command '" + command + "'");
        }
        return answer;
    }
}
