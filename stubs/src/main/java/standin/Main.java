// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Runs one plugin in the current directory, reading console lines from standard input. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        boolean folia = args.length == 2 && args[0].equals("--folia");
        if (args.length != (folia ? 2 : 1) || args[args.length - 1].startsWith("--")) {
            System.err.println("usage: java -jar standin-server.jar [--folia] <plugin jar or classes directory>");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(Path.of(""), folia);
        try {
            server.loadPlugin(Path.of(args[args.length - 1]));
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            server.stop();
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            try {
                server.execute(line);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.stop();
        System.exit(0);
    }
}
