/*
 * Integration tests for the TcSv chat server: each test starts a real instance through start,
 * which fills and submits its settings dialog on the Swing event thread, then talks to it over
 * loopback with ask for one-line queries and Member for full clients. A server's first port takes
 * queries and logins, and each slot adds two more ports. The settings file is shared state across
 * tests, so its bytes are saved before all tests and written back afterwards. Each test uses its
 * own first port range.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.swing.*;
import org.junit.jupiter.api.*;

/** Starts the real server as main does, drives its settings dialog and talks to it over loopback sockets. */
class TcSvTest {
    /**
     * Relative path, so the file is read from the working directory; save throws if it is absent.
     */
    static final Path DAT = Paths.get("svcof.dat");
    static final InetAddress HOST = InetAddress.getLoopbackAddress();
    static byte[] saved;

    @BeforeAll
    static void save() throws IOException {
        // Kept so restore can undo the first test, which rewrites and then deletes the file.
        saved = Files.readAllBytes(DAT);
    }

    @AfterAll
    static void restore() throws IOException {
        Files.write(DAT, saved);
    }

    /** Runs new TcSv() on a thread of its own, hands its dialog to drive on the event thread, and waits for the console. */
    static TcSv start(Consumer<List<Component>> drive) throws Exception {
        AtomicReference<TcSv> server = new AtomicReference<>();
        new Thread(() -> server.set(new TcSv())).start();
        // Polls at most 100 times at 100 ms, so the server gets about ten seconds; any dialog
        // still showing on a pass is handed to drive again.
        for (int t = 0; t < 100 && server.get() == null; t++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    List<Component> d = Arrays.asList(((JDialog) w).getContentPane().getComponents());
                    // invokeAndWait runs drive on the event thread and blocks, so the next poll
                    // sees the dialog's new state.
                    SwingUtilities.invokeAndWait(() -> drive.accept(d));
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(server.get(), "the server did not start");
        return server.get();
    }

    static TcSv server(int port, int members) throws Exception {
        return start(d -> {
            // The port is passed as text because fill sets it into a text field.
            fill(d, "Hi", "pw", "" + port, members);
            get(d, JButton.class, 0).doClick();
        });
    }

    static <T> T get(List<Component> d, Class<T> type, int i) {
        // Matches the exact class, so a JPasswordField is not counted as a JTextField; i indexes
        // only the matches, in content pane order.
        return d.stream().filter(c -> c.getClass() == type).map(type::cast).toList().get(i);
    }

    static void fill(List<Component> d, String message, String password, String port, int members) {
        get(d, JTextField.class, 0).setText(message);
        get(d, JPasswordField.class, 0).setText(password);
        get(d, JTextField.class, 1).setText(port);
        get(d, JSlider.class, 0).setValue(members);
    }

    /** What the dialog shows, in the order of the settings file: members, message, password, port. */
    static String shown(List<Component> d) {
        // The fields are joined with the same separator the unscrambled settings line uses, so the
        // result compares directly with it.
        return get(d, JSlider.class, 0).getValue() + "T#C_A" + get(d, JTextField.class, 0).getText() + "T#C_A"
                + new String(get(d, JPasswordField.class, 0).getPassword()) + "T#C_A" + get(d, JTextField.class, 1).getText();
    }

    /** Connects, retrying while the first port is between two listens. */
    static Socket connect(int port) throws Exception {
        for (int t = 0;; t++) {
            try {
                Socket s = new Socket(HOST, port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                // Gives up after 102 refused attempts, about two seconds at 20 ms apart.
                if (t > 100) throw e;
                Thread.sleep(20);
            }
        }
    }

    static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }

    /** One line to the first port; a connection that came just before the old listen closed is reset: ask again. */
    static String ask(int port, String line) throws Exception {
        for (int t = 0;; t++) {
            try (Socket s = connect(port)) {
                new PrintWriter(s.getOutputStream(), true).println(line);
                String reply = reader(s).readLine();
                // A null reply means the connection closed without answering; it is retried until
                // the 22nd try, which returns the null.
                if (reply != null || t > 20) return reply;
            } catch (SocketException e) {
                if (t > 20) throw e;
            }
            Thread.sleep(20);
        }
    }

    /** A chat client: logs in, connects both slot ports, joins and reads the member list. */
    static class Member {
        final int slot;
        final PrintWriter out;
        final BufferedReader in;
        final String list;

        Member(int port, String name) throws Exception {
            // The login reply starts with the slot number before the first colon; the dialog
            // password is pw, so this line is accepted.
            slot = Integer.parseInt(ask(port, "secand_loginpw").split(":")[0]);
            // Slot ports follow the first port in pairs, one to send and one to receive: slot 0 of
            // first port 3200 sends on 3201 and receives on 3202, slot 1 on 3203 and 3204.
            out = new PrintWriter(connect(port + 1 + 2 * slot).getOutputStream(), true);
            in = reader(connect(port + 2 + 2 * slot));
            out.println(name + "Sample_Chat=TkiChat");
            // The first line after joining is the member list.
            list = in.readLine();
        }
    }

    @Test
    void dialogIsFilledFromFileResetsAndStartAppliesRulesSavesAndOpensConsole() throws Exception {
        String before = Files.readAllLines(DAT, Charset.defaultCharset()).get(0);
        String message = "abcdefghijklmnopqrstuvwxyz0123456789";
        List<String> seen = new ArrayList<>();
        TcSv tc = start(d -> {
            seen.add(shown(d));
            // Nonsense values are filled first so that the Reset click is seen to replace them.
            fill(d, "x", "y", "1", 3);
            get(d, JButton.class, 2).doClick();
            seen.add(shown(d));
            fill(d, message, "secret99", "3200", 2);
            get(d, JButton.class, 0).doClick();
        });
        assertEquals(List.of(tc.unscramble(before), "5T#C_ATkiChatへようこそT#C_AnoneT#C_A3000"), seen);
        String saved = Files.readAllLines(DAT, Charset.defaultCharset()).get(0);
        // Per this assertion, the server keeps the first 30 characters of the message and 6 of the
        // password.
        assertEquals("2T#C_A" + message.substring(0, 30) + "T#C_AsecretT#C_A3200", tc.unscramble(saved));
        // The console shows the range first port to first port plus twice the members, here 3200
        // to 3204, and masks the password.
        assertTrue(tc.Txt.getText().contains("PORT:3200～3204 MENBER:2 PASS:******"), tc.Txt.getText());
        Files.delete(DAT);
        seen.clear();
        start(d -> {
            seen.add(shown(d));
            fill(d, "x", "", "3250", 2);
            get(d, JButton.class, 0).doClick();
        });
        // Only one view is recorded because this time Start is clicked without Reset.
        assertEquals(List.of("5T#C_ATkiChatへようこそT#C_AnoneT#C_A3000"), seen, "no settings file: the Reset values");
    }

    @Test
    void infoQueryTellsFreeSlotMembersAndMessage() throws Exception {
        server(3300, 5);
        // The reply gives the free slot, the member count, the maximum members and the message.
        assertEquals("0:tkichat:0:5:Hi", ask(3300, "hello"));
    }

    @Test
    void loginChecksPassword() throws Exception {
        server(3400, 5);
        assertEquals("0:tc_fail_pass:0:5", ask(3400, "secand_loginpx"));
        assertEquals("0:tc_scses_lin:0:5", ask(3400, "secand_loginpw"));
    }

    @Test
    void fullRoomRefusesLogin() throws Exception {
        server(3500, 2);
        new Member(3500, "Ann");
        new Member(3500, "Bob");
        try (Socket s = connect(3500)) {
            assertEquals("999:ただいま満室です。", reader(s).readLine());
        }
    }

    @Test
    void joinSendsMemberListAndJoinLineAndChatReachesAll() throws Exception {
        server(3600, 5);
        Member a = new Member(3600, "Ann");
        // The list gives the member count, the maximum, then each slot:name entry.
        assertEquals("1Sample_Chat=NAMEDATAin5Sample_Chat=NAMEDATAin0:AnnSample_Chat=NAMEDATAin", a.list);
        Member b = new Member(3600, "Bob");
        assertEquals("2Sample_Chat=NAMEDATAin5Sample_Chat=NAMEDATAin0:AnnSample_Chat=NAMEDATAin1:BobSample_Chat=NAMEDATAin", b.list);
        // An earlier member is told of each new join with the name and the join suffix.
        assertEquals("BobSample_Chat=TkiChat", a.in.readLine());
        a.out.println("こんにちは");
        assertEquals("こんにちは", a.in.readLine());
        assertEquals("こんにちは", b.in.readLine());
    }

    @Test
    void whisperReachesOnlyItsMemberAndSender() throws Exception {
        server(3700, 5);
        Member a = new Member(3700, "Ann");
        Member b = new Member(3700, "Bob");
        Member c = new Member(3700, "Cy");
        // Clears the join lines: Ann saw Bob and Cy join, Bob saw Cy.
        a.in.readLine();
        a.in.readLine();
        b.in.readLine();
        // The number after the full-width sign picks slot 1, Bob, as the whisper's target.
        a.out.println("＞1secret");
        assertEquals("<font color=#ee55ff> from secret</font>", b.in.readLine());
        assertEquals("<font color=#ee55ff>secret</font>", a.in.readLine());
        b.out.println("next");
        assertEquals("next", c.in.readLine());
        // Ann also gets Bob's broadcast, and it is read off before the next check.
        a.in.readLine();
        // With no slot number after the sign, the line is broadcast unchanged to everyone.
        a.out.println("＞");
        assertEquals("＞", c.in.readLine());
        assertEquals("＞", a.in.readLine());
    }

    @Test
    void logoffTellsOthersAndFreesSlot() throws Exception {
        server(3800, 5);
        Member a = new Member(3800, "Ann");
        Member b = new Member(3800, "Bob");
        a.in.readLine();
        b.out.println("");
        String line = a.in.readLine();
        // A goodbye line may reach Ann before the leave notice and is skipped.
        if (line.equals("Good bye!")) line = a.in.readLine();
        assertEquals("1:BobSample_Chat=NAMEDATAout", line);
        Thread.sleep(200);
        // Bob's slot 1 is free again and one member is left.
        assertEquals("1:tkichat:1:5:Hi", ask(3800, "hello"));
    }

    @Test
    void memberThatNeverConnectsIsLetGoAfterTenSeconds() throws Exception {
        server(3900, 5);
        int slot = Integer.parseInt(ask(3900, "secand_loginpw").split(":")[0]);
        // Waits past the ten seconds after which a slot nobody connected to has its ports closed.
        Thread.sleep(11000);
        for (int port : new int[] {3901 + 2 * slot, 3902 + 2 * slot}) {
            assertThrows(ConnectException.class, () -> new Socket(HOST, port).close());
        }
    }
}
