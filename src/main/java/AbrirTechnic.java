/*
 * Prepares a dedicated profile folder for the Technic launcher, then starts that launcher pointed
 * at the APIs under ROOT. main picks the folder from the arguments or the home directory, and
 * prepare claims it with a marker file. prepare then forces portable settings and downloads the
 * launcher jar if it is absent. Every jar is checked against SHA through sha() before use, and any
 * IOException message is shown to the user by main. With "--preparar" it only prints the jar path;
 * otherwise it asks for confirmation and spawns a Java process.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JOptionPane;

public final class AbrirTechnic {
    /**
     * main appends "platform/" and "catalog/" to this base and passes the results as the
     * launcher's -platformApiUrl and -solderApiUrl.
     */
    static final String ROOT = "https://downloads.serrania.example/atm10sky/technic-dezembro/api/";
    static final String OFFICIAL = "https://launcher.technicpack.net/launcher4/1183/TechnicLauncher.jar";
    /**
     * Compared with equals against sha() output, so it must stay lowercase hex.
     */
    static final String SHA = "1ed347b61959ffa8adb0764fa84bc1405a82a34f43277edef4f5fe3ce10d0d73";
    static final String MARK = "serrania-technic-atm10sky-dezembro-2026";

    /**
     * Reads in 64 KiB chunks so the jar is never loaded whole. Each byte becomes two hex digits,
     * giving 64 characters. The mask turns a byte of -1 into 255, which prints "ff" rather than a
     * sign-extended value.
     */
    static String sha(Path p) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) != -1) d.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte x : d.digest()) s.append(String.format(Locale.ROOT, "%02x", x & 255));
        return s.toString();
    }

    static Path prepare(Path dirInput) throws Exception {
        Path dir = dirInput.toAbsolutePath().normalize();
        // Checked before createDirectories and toRealPath, which would otherwise follow the link.
        if (Files.isSymbolicLink(dir)) throw new IOException("Escolha uma pasta própria da instalação.");
        Files.createDirectories(dir);
        Path real = dir.toRealPath();
        // Marker file claims the folder for this profile; a new profile needs an empty folder.
        Path marker = real.resolve(".perfil-serrania");
        if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(real)) {
                // Any entry, hidden files included, counts as non-empty.
                if (entries.iterator().hasNext())
                    throw new IOException("Escolha uma pasta vazia para o novo Technic.");
            }
            // CREATE_NEW fails rather than overwrite a marker that appeared after the exists
            // check.
            Files.write(marker, MARK.getBytes("US-ASCII"), StandardOpenOption.CREATE_NEW);
        } else if (Files.isSymbolicLink(marker) || !new String(Files.readAllBytes(marker), "US-ASCII").equals(MARK)) {
            throw new IOException("A pasta já pertence a outra instalação.");
        }

        // Keeps the launcher's data inside the chosen folder (portable mode).
        Path portable = real.resolve("technic");
        if (Files.isSymbolicLink(portable)) throw new IOException("Pasta portátil inválida.");
        Files.createDirectories(portable);
        Path settings = portable.resolve("settings.json");
        if (Files.isSymbolicLink(settings)) throw new IOException("Preferências portáteis inválidas.");
        // An existing file passes if "directory":"portable" appears anywhere in it. (?s) lets the
        // dots span newlines, so multi-line JSON still matches.
        if (!Files.exists(settings)) {
            Files.write(settings, "{\"directory\":\"portable\"}\n".getBytes("UTF-8"),
                    StandardOpenOption.CREATE_NEW);
        } else if (!new String(Files.readAllBytes(settings), "UTF-8")
                .matches("(?s).*\"directory\"\\s*:\\s*\"portable\".*")) {
            throw new IOException("O perfil foi direcionado para outra pasta. " +
                    "Abra-o pela configuração escolhida.");
        }

        Path jar = real.resolve("TechnicLauncher-1183.jar");
        if (Files.isSymbolicLink(jar)) throw new IOException("Arquivo de launcher inválido.");
        if (!Files.exists(jar)) {
            // Download to a temporary file and only move it into place once the checksum matches.
            Path tmp = Files.createTempFile(real, ".technic-", ".part");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(OFFICIAL).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(45000);
                c.setRequestProperty("User-Agent", "Serrania-ATM10SKY/1.0");
                try (InputStream in = c.getInputStream()) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    c.disconnect();
                }
                if (!sha(tmp).equals(SHA))
                    throw new IOException("O download do site do Technic divergiu. Interrompido.");
                // Without REPLACE_EXISTING, this fails if a jar appeared since the exists check.
                Files.move(tmp, jar);
            } finally {
                // Removes a partial or rejected download. After a successful move it finds nothing
                // to delete.
                Files.deleteIfExists(tmp);
            }
        }
        // Runs on every start, so a jar already in the folder with changed contents is refused,
        // not launched.
        if (!sha(jar).equals(SHA))
            throw new IOException("O launcher na pasta mudou. Use a instalação existente ou escolha outra pasta vazia.");
        return jar;
    }

    public static void main(String[] args) {
        // Prepare mode needs exactly two arguments; any other arguments fall back to the dialog
        // and default folder.
        final boolean prepareOnly = args.length == 2 && args[0].equals("--preparar");
        try {
            Path dir = prepareOnly ? Paths.get(args[1]) :
                    Paths.get(System.getProperty("user.home"), "Serrania",
                            "Technic-ATM10SKY-Dezembro-2026");
            // Cancelling or closing the dialog returns before anything is written to disk.
            if (!prepareOnly && JOptionPane.showConfirmDialog(null,
                    "Abrir o Technic oficial em um perfil separado?\n" +
                            "A pasta será " + dir + ".\nO download vem do site do Technic.",
                    "ATM10SKY no Technic", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            Path jar = prepare(dir);
            if (prepareOnly) {
                System.out.println(jar);
                return;
            }
            // The child uses the same Java installation as this program. On Windows javaw.exe
            // avoids a console window.
            String exe = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                    .contains("win") ? "javaw.exe" : "java";
            Path java = Paths.get(System.getProperty("java.home"), "bin", exe);
            // Started in the profile folder and not waited on, so main ends while the launcher
            // keeps running.
            new ProcessBuilder(java.toString(), "-jar", jar.toString(),
                    "-platformApiUrl", ROOT + "platform/",
                    "-solderApiUrl", ROOT + "catalog/")
                    .directory(jar.getParent().toFile()).start();
        } catch (Exception ex) {
            // Both modes end with exit status 1.
            if (prepareOnly) System.err.println(ex.getMessage());
            else JOptionPane.showMessageDialog(null, ex.getMessage(), "ATM10SKY no Technic",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
