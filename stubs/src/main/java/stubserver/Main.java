// Stand-in for the Paper server's start and console: loads the plug-in jars named on the command
// line into a server under the working directory (--no-vault: without Vault), then runs each typed
// line on the main thread, which ticks 20 times a second. The lines are:
//   join NAME [op]             a player joins, as an operator with "op"
//   money NAME [AMOUNT]        sets and shows a player's balance
//   NAME: /COMMAND ...         the player types a command
//   /COMMAND ...               the console types a command
//   ending a command with a Tab instead runs tab completion of what precedes it
//   stop                       disables the plug-ins and exits, as the end of input does
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), !Arrays.asList(args).contains("--no-vault"));
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                server.load(new File(arg));
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    run(server, line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            server.tick(1);
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }

    private static void run(Server server, String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join") && words.length > 1) {
            server.join(words[1], words.length > 2 && words[2].equals("op"));
        } else if (words[0].equals("money") && words.length > 1) {
            Player player = server.getPlayer(words[1]);
            RegisteredServiceProvider<Economy> vault = server.getServicesManager().getRegistration(Economy.class);
            if (player == null || vault == null) {
                server.print("玩家不在线，或服务器没有 Vault。");
                return;
            }
            MemoryEconomy economy = (MemoryEconomy) vault.getProvider();
            if (words.length > 2) {
                economy.setBalance(player, Double.parseDouble(words[2]));
            }
            server.print(player.getName() + " 的余额: " + economy.format(economy.getBalance(player)));
        } else if (!line.isBlank()) {
            int colon = line.indexOf(": ");
            CommandSender sender = line.startsWith("/") ? server.console : colon > 0 ? server.getPlayer(line.substring(0, colon)) : null;
            if (sender == null) {
                server.print("看不懂这一行，或玩家不在线: " + line);
                return;
            }
            String command = line.startsWith("/") ? line : line.substring(colon + 2);
            if (command.endsWith("\t")) {
                server.print(sender.getName() + " 补全: " + server.tabComplete(sender, command.substring(0, command.length() - 1)));
            } else {
                server.dispatch(sender, command);
            }
        }
    }
}
