// Stand-in server, not a game server: loads the jars in <folder>/plugins, ticks 20 times a second and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.geysermc.geyser.api.pack.ResourcePack;

public final class StandInServer {
    private StandInServer() { }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar stubs/target/stubs.jar <server folder> [--geyser]");
            System.exit(2);
        }
        Server server = new Server(new File(args[0]), Arrays.asList(args).contains("--geyser"));
        File[] jars = new File(args[0], "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line);
            } catch (Exception exception) {
                System.err.println("Console closed: " + exception);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long nextTick = System.nanoTime() + 50_000_000L;
            server.tick();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    run(server, line.stripLeading());
                } catch (RuntimeException exception) {
                    System.out.println("Error: " + exception);
                }
            }
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
    }

    private static void run(Server server, String line) {
        String[] words = line.split(" +", 3);
        // Unlike a real server's console, the words join, bedrock, as and tab are not commands
        // here: they stand in for a player connecting or typing, so players exist only through
        // these console lines, and any other line goes to the console as a command.
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "bedrock" -> {
                var packs = server.connectBedrock().resourcePacks();
                System.out.println(words[1] + " connected through Geyser with " + packs.size() + " pack(s)");
                for (ResourcePack pack : packs) System.out.println(words[1] + " <- bedrock pack " + pack.codec());
            }
            case "as" -> {
                Player player = server.getPlayer(words[1]);
                if (player == null) System.out.println(words[1] + " has not joined.");
                else server.dispatchCommand(player, words[2]);
            }
            case "tab" -> System.out.println(server.tabComplete(server.console, line.substring(3)));
            default -> server.dispatchCommand(server.console, line);
        }
    }
}
