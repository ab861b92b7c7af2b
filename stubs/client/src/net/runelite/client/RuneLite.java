/*
 * Stand-in for the game client's main class, which the launcher starts from azura-client-1.0.jar
 * with the client folder as working folder. It prints what it was started with (maximum heap, the
 * harmonnect.* system properties, the server from client.properties) and stays open until closed,
 * as the game window would: a small window when there is a display, blocking when headless.
 */
package net.runelite.client;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class RuneLite {
    private RuneLite() {
    }

    public static void main(String[] args) throws InterruptedException {
        List<String> lines = describe();
        lines.forEach(System.out::println);
        System.out.flush();
        if (GraphicsEnvironment.isHeadless()) {
            // No window to close: run until the process is ended.
            Thread.currentThread().join();
        } else {
            SwingUtilities.invokeLater(() -> show(lines));
        }
    }

    private static List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("Client stand-in started");
        lines.add("Max heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("harmonnect."))
                .sorted()
                .forEach(name -> lines.add(name + "=" + System.getProperty(name)));
        Path file = Path.of("client.properties");
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(in);
            lines.add("server.host=" + settings.getProperty("server.host", "(not set)"));
            lines.add("server.port=" + settings.getProperty("server.port", "(not set)"));
        } catch (IOException | IllegalArgumentException e) {
            lines.add("client.properties not readable in " + file.toAbsolutePath().getParent() + ": " + e);
        }
        return lines;
    }

    private static void show(List<String> lines) {
        JTextArea text = new JTextArea(String.join("\n", lines));
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JFrame frame = new JFrame("Game client (stand-in)");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.add(text);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
